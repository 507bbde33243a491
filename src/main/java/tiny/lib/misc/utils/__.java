package tiny.lib.misc.utils;

import org.jetbrains.annotations.NotNull;

/**
 * Изменяемый контейнер для одной ссылки.
 *
 * @param <E> Тип поля
 */
@Deprecated
public class __<E> {
	public E ref;

	public __(E value) {
		ref = value;
	}

	public E g() {
		return ref;
	}

	public void s(E value) {
		ref = value;
	}

	@Override
	@NotNull
	public String toString() {
		return ref == null ? "null" : ref.toString(); //NON-NLS
	}

	@Override
	public int hashCode() {
		// The hash follows the held value, so it changes whenever ref is reassigned.
		return ref == null ? super.hashCode() : ref.hashCode();
	}
}
