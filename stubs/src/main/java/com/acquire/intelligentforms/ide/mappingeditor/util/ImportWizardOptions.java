/* Plain stand-in for the platform class ImportWizardOptions, written from this project's calls. */
package com.acquire.intelligentforms.ide.mappingeditor.util;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.FormList;

import java.util.ArrayList;
import java.util.List;

/**
 * What an import wizard generates and where: lists and data types (each under a parent, optionally
 * in a new category), structures, the data store (under a parent, optionally in a new group),
 * the integration and the process items (optionally each published as a component).
 */
public class ImportWizardOptions
{
    private final boolean m_genLists;
    private final String m_listsParentName;
    private final boolean m_genListsInNewCategory;
    private final String m_newListCategoryName;
    private final boolean m_genCustomTypes;
    private final String m_customTypesParentName;
    private final boolean m_genTypesInNewCategory;
    private final String m_newTypesCategoryName;
    private final boolean m_genStructures;
    private final boolean m_genDataStore;
    private final String m_dataStoreParentName;
    private final boolean m_genDataStoreInNewGroup;
    private final String m_newDataGroupName;
    private final boolean m_genIntegration;
    protected boolean m_genProcessItems;
    private final boolean m_publishAsComponent;
    private final List<FormList> m_lists = new ArrayList<FormList>();

    public ImportWizardOptions(FormContext p_context, boolean p_genLists, String p_listsParentName, boolean p_genListsInNewCategory,
        String p_newListCategoryName, boolean p_genCustomTypes, String p_customTypesParentName, boolean p_genTypesInNewCategory,
        String p_newTypesCategoryName, boolean p_genStructures, boolean p_genDataStore, String p_dataStoreParentName,
        boolean p_genDataStoreInNewGroup, String p_newDataGroupName, boolean p_genIntegration, boolean p_genProcessItems,
        boolean p_publishAsComponent)
    {
        m_genLists = p_genLists;
        m_listsParentName = p_listsParentName;
        m_genListsInNewCategory = p_genListsInNewCategory;
        m_newListCategoryName = p_newListCategoryName;
        m_genCustomTypes = p_genCustomTypes;
        m_customTypesParentName = p_customTypesParentName;
        m_genTypesInNewCategory = p_genTypesInNewCategory;
        m_newTypesCategoryName = p_newTypesCategoryName;
        m_genStructures = p_genStructures;
        m_genDataStore = p_genDataStore;
        m_dataStoreParentName = p_dataStoreParentName;
        m_genDataStoreInNewGroup = p_genDataStoreInNewGroup;
        m_newDataGroupName = p_newDataGroupName;
        m_genIntegration = p_genIntegration;
        m_genProcessItems = p_genProcessItems;
        m_publishAsComponent = p_publishAsComponent;
    }

    public boolean generateLists() { return m_genLists; }
    public String getListsParentName() { return m_listsParentName; }
    public boolean generateListsInNewCategory() { return m_genListsInNewCategory; }
    public String getNewListCategoryName() { return m_newListCategoryName; }
    public boolean generateCustomTypes() { return m_genCustomTypes; }
    public String getCustomTypesParentName() { return m_customTypesParentName; }
    public boolean generateTypesInNewCategory() { return m_genTypesInNewCategory; }
    public String getNewTypesCategoryName() { return m_newTypesCategoryName; }
    public boolean generateDataStructures() { return m_genStructures; }
    public boolean generateDataStore() { return m_genDataStore; }
    public String getDataStoreParentName() { return m_dataStoreParentName; }
    public boolean generateDataStoreInNewGroup() { return m_genDataStoreInNewGroup; }
    public String getNewDataGroupName() { return m_newDataGroupName; }
    public boolean generateIntegration() { return m_genIntegration; }
    public boolean generateProcess() { return m_genProcessItems; }
    public boolean publishAsComponent() { return m_publishAsComponent; }

    /** Records a list that the import made. */
    public void addList(FormList p_list)
    {
        m_lists.add(p_list);
    }
}
