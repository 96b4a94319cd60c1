// Plain stand-in for the platform class ClassUtility, written from this project's calls.
package com.acquire.util;

/** Creates objects by class name. */
public class ClassUtility
{
    /** A new instance (no-argument constructor) of the first of the class names that is not empty. */
    /** A new instance of the named class made with its constructor of those parameter types. */
    public static Object getInstanceWithArgs(String p_className, Class<?>[] p_paramTypes, Object[] p_params) throws Exception
    {
        java.lang.reflect.Constructor<?> constructor = Class.forName(p_className).getDeclaredConstructor(p_paramTypes);
        constructor.setAccessible(true);
        return constructor.newInstance(p_params);
    }

    public static Object getInstance(String[] p_classNames)
    {
        for (String className : p_classNames)
        {
            if (StringUtils.isNotBlank(className))
            {
                try
                {
                    return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("Cannot create an instance of " + className + ": " + e, e);
                }
            }
        }
        return null;
    }
}
