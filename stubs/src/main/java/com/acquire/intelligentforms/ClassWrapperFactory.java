/* Plain stand-in for the platform class ClassWrapperFactory, written from this project's calls. */
package com.acquire.intelligentforms;

/** Loads classes by name and makes their instances for a context. */
public class ClassWrapperFactory
{
    public static ClassWrapper getClassWrapperForName(ContextObject p_context, String p_className) throws ClassNotFoundException
    {
        return new ClassWrapper(Class.forName(p_className));
    }

    /** A loaded class. */
    public static class ClassWrapper
    {
        private final Class<?> m_class;

        public ClassWrapper(Class<?> p_class)
        {
            m_class = p_class;
        }

        /** A new instance, made with the (context) constructor, else the no-argument one. */
        public Object getNewInstance(ContextObject p_context) throws ReflectiveOperationException
        {
            try
            {
                return m_class.getConstructor(ContextObject.class).newInstance(p_context);
            }
            catch (NoSuchMethodException e)
            {
                return m_class.getConstructor().newInstance();
            }
        }
    }
}
