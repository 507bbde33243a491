package tiny.lib.misc;

import tiny.lib.misc.app.ExWrapper;

/** A class loader that loads through the one it wraps. */
public class ExClassLoaderWrapper extends ClassLoader implements ExWrapper<ClassLoader> {
    private final ClassLoader base;

    public ExClassLoaderWrapper(ClassLoader base) {
        super(base);
        this.base = base;
    }

    @Override
    public ClassLoader getBase() {
        return base;
    }
}
