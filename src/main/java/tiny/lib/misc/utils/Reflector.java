/*
 * Wraps Java reflection lookups in small result objects that never throw from their helpers. The
 * find* methods search a class and, for methods and fields, its superclasses. Each returns a C, M
 * or F holder, or a shared sentinel with isFound false when nothing matches. Every holder makes
 * its member accessible on creation, and its accessors catch failures, log them through L.e, and
 * return null, 0 or false. The static-field helpers chain findClass, then findField, then F.get or
 * F.getInt, falling back to a caller default.
 */
package tiny.lib.misc.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;

@SuppressWarnings("unchecked")
public class Reflector
{
    /**
     * Shared "not found" results; callers should check isFound, since these hold a null member.
     */
    @NotNull
    public static final C NO_CTOR = new C(null);

    @NotNull
    public static final M NO_METHOD = new M(null);

    @NotNull
    public static final F NO_FIELD = new F(null);

    public static class C
    {
        public final boolean isFound;
        @Nullable public final Constructor c;

        C(@Nullable Constructor constructor)
        {
            this.isFound = constructor != null;
            this.c = constructor;
            // setAccessible lets later calls reach non-public constructors; it is skipped for the
            // null sentinel.
            if(constructor != null) constructor.setAccessible(true);
        }

        @Nullable
        public <T> T newInstance(Object... args)
        {
            T result = null;
            try
            {
                // On NO_CTOR, c is null, so the resulting NullPointerException is caught here and
                // null is returned after logging.
                result = (T)c.newInstance(args);
            } catch (Exception ex) {
                L.e("newInstance(%s): ", ex,
                        c == null ? null : c.getDeclaringClass().getName());
            }
            return result;
        }
    }

    public static class F
    {
        public final boolean isFound;
        @Nullable public final Field f;

        public F(@Nullable Field field)
        {
            this.isFound = field != null;
            this.f = field;
            if(field != null) field.setAccessible(true);
        }

        @Nullable
        public <T> T get(Object subject)
        {
            T value;
            try
            {
                // Any failure, including a null field from NO_FIELD or a wrong subject type, is
                // logged and yields null, so a stored null and a failure look the same.
                value = (T) f.get(subject);
            } catch (Exception ex) {
                value = null;
                L.e("Reflector.F(%s).get(%s)", ex, f != null ? f.getName() : null, subject);
            }
            return value;
        }

        @Nullable
        public <T> T getCastSafe(@NotNull Class<T> clz, Object subject)
        {
            T value = null;
            // Reads through get, then checks the type with clz.cast; a value of the wrong type is
            // logged and turned into null instead of surfacing a ClassCastException at the caller.
            Object ret = get(subject);
            if(ret != null)
            {
                try
                {
                    value = clz.cast(ret);
                } catch (ClassCastException ex) {
                    L.e("Reflector.F(%s).get(%s)", ex, f != null ? f.getName() : null, subject);
                }
            }
            return value;
        }

        public boolean set(Object subject, Object value)
        {
            boolean success;
            try
            {
                // Returns false on failure, such as a final or type-mismatched field, after
                // logging it.
                f.set(subject, value);
                success = true;
            } catch (Exception ex) {
                success = false;
                L.e("Reflector.F(%s).set(%s)", ex, f != null ? f.getName() : null, subject);
            }
            return success;
        }

        public int getInt(Object subject)
        {
            int value;
            try
            {
                value = f.getInt(subject);
            } catch (Exception ex) {
                // A failed read yields 0, which cannot be told apart from a stored 0.
                value = 0;
                L.e("Reflector.F(%s).getInt(%s)", ex, f != null ? f.getName() : null, subject);
            }
            return value;
        }
    }

    public static class M
    {
        public final boolean isFound;
        @Nullable public final Method m;

        M(@Nullable Method method)
        {
            this.isFound = method != null;
            this.m = method;
            if(method != null) method.setAccessible(true);
        }

        @Nullable
        public <T> T invoke(Object subject, Object... args)
        {
            T result = null;
            // Unlike C and F, this checks isFound first, so the NO_METHOD sentinel returns null
            // without attempting a call or logging.
            if(isFound)
            {
                try
                {
                    result = (T)m.invoke(subject, args);
                } catch (Exception ex) {
                    L.e("Method.M(%s).invoke(%s): ", ex, m != null ? m.getName() : null, subject);
                }
            }
            return result;
        }

        public <T> T invokeCastSafe(@NotNull Class<T> clz, Object subject, Object... args)
        {
            T result = null;
            Object ret = invoke(subject, args);
            if(ret != null)
            {
                try
                {
                    result = clz.cast(ret);
                } catch (ClassCastException ex) {
                    L.e("Method.M(%s).invoke(%s): ", ex, m != null ? m.getName() : null, subject);
                }
            }
            return result;
        }

        @Nullable
        public <T> T invokeUnsafe(Object subject, Object... args)
                throws IllegalAccessException, InvocationTargetException
        {
            // Lets IllegalAccessException and InvocationTargetException reach the caller, but
            // returns null rather than throwing when no method was found.
            return (T) (m == null ? null : m.invoke(subject, args));
        }
    }

    // Constructors
    @NotNull
    public static C findCtor(@Nullable Class<?> clazz, Class<?>... parameterTypes)
    {
        try
        {
            // getConstructor only finds public constructors; a null class throws
            // NullPointerException inside the try, so it also ends as NO_CTOR.
            Constructor<?> constructor = clazz.getConstructor(parameterTypes);
            return new C(constructor);
        } catch (Exception ex) {
            return NO_CTOR;
        }
    }

    // Methods
    @NotNull
    public static M findMethod(@Nullable Class<?> clazz, @NotNull String implName, Class<?>... parameterTypes)
    {
        // Walks up the hierarchy with getDeclaredMethod, so non-public methods of superclasses are
        // found too. Object itself is searched before giving up, and a null class ends the loop
        // via the caught NullPointerException.
        do
        {
            try
            {
                Method method = clazz.getDeclaredMethod(implName, parameterTypes);
                return new M(method);
            } catch (Exception ex) {
                if( clazz == null || clazz == Object.class) return NO_METHOD;
                clazz = clazz.getSuperclass();
            }
        } while(true);
    }

    @NotNull
    public static M findMethodUnsafe(@Nullable Class<?> clazz, @NotNull String implName, Class<?>... parameterTypes)
            throws NoSuchMethodException
    {
        do
        {
            try
            {
                Method method = clazz.getDeclaredMethod(implName, parameterTypes);
                return new M(method);
            } catch (Exception ex) {
                if( clazz == null || clazz == Object.class)
                {
                    // Thrown for a null starting class or after Object has been searched; the
                    // message names the last class tried.
                    throw new NoSuchMethodException(String.format("Method %s not found in class %s", implName,
                            clazz == null ? null : clazz.getSimpleName()));
                }
                clazz = clazz.getSuperclass();
            }
        } while(true);
    }

    @NotNull
    public static M findMethod(@NotNull HashMap<Class<?>, Reflector.M> cache,
                                            @NotNull Class<?> clazz, @NotNull String methodName, Class<?>... classes)
    {
        // The cache is keyed by class alone, so each map must be dedicated to one method name and
        // parameter list. Failures are cached as NO_METHOD too, so a class is searched only once.
        synchronized (cache)
        {
            M ret = cache.get(clazz);
            if(ret == null)
            {
                ret = Reflector.findMethod(clazz, methodName, classes);
                cache.put(clazz, ret);
            }
            return ret;
        }
    }


    // Fields
    @NotNull
    public static F findField(@Nullable Class<?> clazz, @NotNull String fieldName)
    {
        // Climbs superclasses, but the break stops before Object is searched; a null class returns
        // NO_FIELD straight away.
        while (clazz != null)
        {
            try
            {
                Field field = clazz.getDeclaredField(fieldName);
                return new F(field);
            } catch (Exception e) {
                clazz = clazz.getSuperclass();
                if( clazz == Object.class ) break;
            }
        }
        return NO_FIELD;
    }

    @Nullable
    public static Class<?> findClass(@NotNull String classFullName)
    {
        Class<?> clz = null;
        try
        {
            // Any loading failure, such as an unknown name, is swallowed and reported as null.
            clz = Class.forName(classFullName);
        } catch (Exception e) {}
        return clz;
    }

    @Nullable
    public static Class<?> findClass(@NotNull String classPackage, @NotNull String className)
    {
        return findClass(classPackage + "." + className);
    }

    @Nullable
    public static Class<?> findInnerClass(@NotNull Class<?> upperClass, @NotNull String subClassName)
    {
        // Builds the binary name of a nested class, e.g. Outer plus "Inner" gives "Outer$Inner".
        return findClass(upperClass.getName() + "$" + subClassName);
    }


    // Static fields
    public static int getStaticInt(@Nullable Class<?> clz, @NotNull String fieldName, int defValue)
    {
        if(clz != null)
        {
            F accessor = findField(clz, fieldName);
            if(accessor.isFound)
            {
                // Passing null reads the field statically; if the field is found but the read
                // fails, getInt logs and returns 0 instead of defValue.
                defValue = accessor.getInt(null);
            }
        }
        return defValue;
    }

    public static int getStaticInt(@NotNull String classFullName, @NotNull String fieldName, int defValue)
    {
        return getStaticInt(findClass(classFullName), fieldName, defValue);
    }

    @Nullable
    public static String getStaticString(@Nullable Class<?> clz, @NotNull String fieldName, String defValue)
    {
        if(clz != null)
        {
            F accessor = findField(clz, fieldName);
            if(accessor.isFound)
            {
                // As with the int variant, a found field whose read fails yields null here, not
                // defValue.
                defValue = (String) accessor.get(null);
            }
        }
        return defValue;
    }

    @Nullable
    public static String getStaticString(@NotNull String classFullName, @NotNull String fieldName, String defValue)
    {
        return getStaticString(findClass(classFullName), fieldName, defValue);
    }

}
