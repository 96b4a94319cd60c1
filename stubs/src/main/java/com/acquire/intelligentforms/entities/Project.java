// Plain stand-in for the platform class Project, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.root.TypesRoot;

/**
 * A project: its children are the root nodes (dictionary, types, products, rules ...). A root
 * that the project file does not hold is added empty when first asked for.
 */
public class Project extends GenericAttributeNode
{
    public Project()
    {
    }

    public Project(ContextObject p_context)
    {
        super(p_context);
    }

    /** The child of the class, added (empty) when missing. */
    public static <T extends GenericEntity> T getOrAddRoot(GenericNode p_parent, Class<T> p_class)
    {
        for (GenericEntity child : p_parent.getChildren())
        {
            if (p_class.isInstance(child))
            {
                return p_class.cast(child);
            }
        }
        try
        {
            T root = p_class.getConstructor(ContextObject.class).newInstance(p_parent.getContext());
            root.setName(p_class.getSimpleName());
            p_parent.addChild(root);
            return root;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot create " + p_class.getName(), e);
        }
    }

    public String getProjectName()
    {
        return getName();
    }

    public DictionaryRoot getDictionaryRoot()
    {
        return getOrAddRoot(this, DictionaryRoot.class);
    }

    public com.acquire.intelligentforms.data.DataDictionary getDictionary()
    {
        return new com.acquire.intelligentforms.data.DataDictionary(this);
    }

    public TypesRoot getTypesRoot()
    {
        return getOrAddRoot(this, TypesRoot.class);
    }

    public ProductsRoot getProducts()
    {
        return getOrAddRoot(this, ProductsRoot.class);
    }

    public RulesRoot getRules()
    {
        return getOrAddRoot(this, RulesRoot.class);
    }
}
