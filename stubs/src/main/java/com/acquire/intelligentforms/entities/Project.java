// Plain stand-in for the platform class Project, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.root.TypesRoot;

/**
 * A project: its children are the root nodes (dictionary, types, products, rules ...). A root
 * that the project file does not hold is added empty when first asked for.
 */
public class Project extends GenericNode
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

    public PresentationRoot getPresentationTypes()
    {
        return getOrAddRoot(this, PresentationRoot.class);
    }

    /** The root of the data sources (integrations). */
    public com.acquire.intelligentforms.entities.root.DataMappingRoot getDataMapping()
    {
        return getOrAddRoot(this, com.acquire.intelligentforms.entities.root.DataMappingRoot.class);
    }

    public com.acquire.intelligentforms.entities.mapping.ImportRecordRoot getImportRecords()
    {
        return getOrAddRoot(this, com.acquire.intelligentforms.entities.mapping.ImportRecordRoot.class);
    }

    public com.acquire.intelligentforms.entities.root.EVANotesRoot getEVANotesRoot()
    {
        return getOrAddRoot(this, com.acquire.intelligentforms.entities.root.EVANotesRoot.class);
    }

    /** Whether the project is kept in version control: never in this stand-in. */
    public boolean getVersionControlled()
    {
        return false;
    }

    /** Empties the project (a new project of the context). */
    public void resetProject(ContextObject p_context, boolean p_flag)
    {
        while (!getChildren().isEmpty())
        {
            removeChild(getChildren().get(0));
        }
        setContext(p_context);
        if (getName() == null)
        {
            setName("Project");
        }
    }

    /** Adds the roots a project holds, where missing. */
    public void addMissingRootNodes(ContextObject p_context)
    {
        getDictionaryRoot();
        getTypesRoot();
        getProducts();
        getRules();
        getPresentationTypes();
        getDataMapping();
        getImportRecords();
        getEVANotesRoot();
    }
}
