package com.fendenor.connect.integration.iris.ide.importer;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.DataSource;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericLeafNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.LinkedEntity;
import com.acquire.intelligentforms.entities.Product;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.component.Component;
import com.acquire.intelligentforms.entities.component.ComponentMapping;
import com.acquire.intelligentforms.entities.component.util.ComponentUtility;
import com.acquire.intelligentforms.entities.presentation.PresentationType;
import com.acquire.intelligentforms.entities.util.AbstractGenericNodeProcessor;
import com.acquire.intelligentforms.entities.util.EntityUtility;
import com.acquire.intelligentforms.entities.util.IGenericNodeProcessor;
import com.acquire.intelligentforms.ide.componenteditor.dialoghandlers.ComponentDialogHelper;
import com.acquire.util.IndexList;

import java.util.HashMap;
import java.util.Map;

/**
 * Publishes a product as a component. Callers pass a map from entities to configurators, and each
 * configurator decides how that entity's component mapping is published.
 */
public class ConnectComponentGenerator {

    /**
     * This is a simple interface that can be given a component mapping from which it can configure further details (pre export etc) prior to export
     */
    public interface IComponentMappingConfigurator {
        void configure(ComponentMapping p_parentMapping, ComponentMapping p_componentMapping);
    }
    
    /**
     * ComponentMappingConfigurator implementation for Interfaces
     */
    public static class IntegrationComponentMappingConfigurator implements IComponentMappingConfigurator {

        private final boolean m_isUsed;

        /**
         * Constructor
         * @param p_isUsed flag indicating if the interface should be published.
         */
        public IntegrationComponentMappingConfigurator(boolean p_isUsed) {
            m_isUsed = p_isUsed;
        }

        public boolean isUsed() {
            return m_isUsed;
        }

        /**
         * @see com.fendenor.connect.integration.iris.ide.importer.ConnectComponentGenerator.IComponentMappingConfigurator#configure(com.acquire.intelligentforms.entities.component.ComponentMapping, com.acquire.intelligentforms.entities.component.ComponentMapping)
         */
        public void configure(ComponentMapping p_parentMapping, ComponentMapping p_mapping) {
            GenericEntity originalEntity = p_mapping.getOriginalEntity();
            // Only data source mappings flagged as used are published. Any other entity type is
            // left untouched, even if this configurator is mapped to it.
            if(originalEntity instanceof DataSource && isUsed()) {
                p_mapping.setAttribute("Published", "Y");
                String name = originalEntity.getName();
                p_mapping.setAttribute("ExportedIntegration", name);
                //make sure the parent is also included
                ComponentUtility.propagateComponentMappingUp(p_parentMapping, false, false, true);
            }
        }
    }

    /**
     * ComponentMappingConfigurator implementation for Dialogs
     */
    public static class PresentationComponentMappingConfigurator implements IComponentMappingConfigurator {

        private final boolean m_isUsed;

        /**
         * Constructor
         * @param p_isUsed flag indicating if the presentation should be published.
         */
        public PresentationComponentMappingConfigurator(boolean p_isUsed) {
            m_isUsed = p_isUsed;
        }

        public boolean isUsed() {
            return m_isUsed;
        }

        /**
         * @see com.fendenor.connect.integration.iris.ide.importer.ConnectComponentGenerator.IComponentMappingConfigurator#configure(com.acquire.intelligentforms.entities.component.ComponentMapping, com.acquire.intelligentforms.entities.component.ComponentMapping)
         */
        public void configure(ComponentMapping p_parentMapping, ComponentMapping p_mapping) {
            GenericEntity originalEntity = p_mapping.getOriginalEntity();
            // Only presentation type mappings flagged as used are published, and all of their
            // designs are exported with them.
            if(originalEntity instanceof PresentationType && isUsed()) {
                p_mapping.setAttribute("Published", "Y");
                p_mapping.setAttribute("ExportAllDesigns", "Y");
                String name = originalEntity.getName();
                p_mapping.setAttribute("ExportedPresentation", name);
                //make sure the parent is also included
                ComponentUtility.propagateComponentMappingUp(p_parentMapping, false, false, true);
            }
        }
    }

    /**
     * ComponentMappingConfigurator implementation for datastore elements
     */
    public static class DataStoreComponentMappingConfigurator implements IComponentMappingConfigurator {

        private final boolean m_isInput;
        private final boolean m_isOutput;
        private final boolean m_isMandatory;

        /**
         * Constructor
         * @param p_isInput Creates an input mapping for this property
         * @param p_isOutput Creates an output mapping for this property
         * @param p_isMandatory Input mapping is mandatory for this property
         */
        public DataStoreComponentMappingConfigurator(boolean p_isInput, boolean p_isOutput, boolean p_isMandatory) {
            m_isInput = p_isInput;
            m_isOutput = p_isOutput;
            m_isMandatory = p_isMandatory;
        }

        public boolean isInput() {
            return m_isInput;
        }

        public boolean isOutput() {
            return m_isOutput;
        }

        public boolean isMandatory() {
            return m_isMandatory;
        }

        /**
         * @see com.fendenor.connect.integration.iris.ide.importer.ConnectComponentGenerator.IComponentMappingConfigurator#configure(com.acquire.intelligentforms.entities.component.ComponentMapping, com.acquire.intelligentforms.entities.component.ComponentMapping)
         */
        public void configure(ComponentMapping p_parentMapping, ComponentMapping p_mapping) {
            GenericEntity originalEntity = p_mapping.getOriginalEntity();
            // Only properties are configured. If neither input nor output is set, nothing is
            // written, so the mandatory flag alone has no effect.
            if(originalEntity instanceof Property && (isInput() || isOutput())) {
                p_mapping.setAttribute("PubIn", isInput() ? "Y" : "N");
                p_mapping.setAttribute("PubOut", isOutput() ? "Y" : "N");
                p_mapping.setAttribute("Mandatory", isMandatory() ? "Y" : "N");
                Property property = (Property)originalEntity;
                // The key covers all instances rather than one instance index, to match the
                // ALL_INSTANCES propagation to the parent below.
                String name = property.getPropertyKey(null, PropertyGroup.InstanceIndex.ALL_INSTANCES);
                p_mapping.setAttribute("ExportedProperty", name);
                //make sure the parent is also included
                ComponentUtility.propagateComponentMappingUp(p_parentMapping, isInput(), isOutput(), false, PropertyGroup.InstanceIndex.ALL_INSTANCES);
            }
        }
    }
    
    /**
     * The entities of the component that this generator publishes, with their configurators.
     */
    private final Map<GenericEntity, IComponentMappingConfigurator> m_componentMappingDetails = new HashMap<>();

    public void addDataGroupAndChildrenToComponentMapping(PropertyGroup p_datagroup, boolean p_isRecursive, boolean p_isInput, boolean p_isOutput, boolean p_isMandatory) {
        addDataGroupAndChildrenToComponentMapping(p_datagroup, p_isRecursive, m_componentMappingDetails, p_isInput, p_isOutput, p_isMandatory);
    }

    public void addNewDataStoreComponentMappingConfigurator(Property p_property, boolean p_isInput, boolean p_isOutput, boolean p_isMandatory) {
        m_componentMappingDetails.put(p_property, new DataStoreComponentMappingConfigurator(p_isInput, p_isOutput, p_isMandatory));
    }

    public void publishProductAsComponent(FormContext p_formContext, Product p_product, boolean p_isRulesOnly, boolean p_flag) {
        publishProductAsComponent(p_formContext, p_product, p_isRulesOnly, m_componentMappingDetails);
    }

    /**
     * This routine will publish the passed product as a component. 
     * @param p_formContext the FormContext
     * @param p_product the product to publish.
     * @param p_isRulesOnly true if this is a rules only component
     * @param p_componentMappingDetails map of component mappings to additional settings to support publish, see the member classes within this classes. 
     */
    public static void publishProductAsComponent(FormContext p_formContext, Product p_product, boolean p_isRulesOnly, Map<GenericEntity, IComponentMappingConfigurator> p_componentMappingDetails) {
        //Prepare the component properties and make the final structures identical
        p_product.setAttribute("PublishAsComponent", "Y");
        // Order matters here. Mappings are configured on the cloned component before
        // prepareComponentForExport runs, so export preparation sees the published attributes.
        // RulesOnly is set only after preparation.
        Component component = ComponentDialogHelper.initTreeTableModelsAndCloneComponentForExport(p_formContext, p_product, null, false, null, null, true);        
        setupComponentMappings(component, p_componentMappingDetails);
        ComponentDialogHelper.prepareComponentForExport(component, p_formContext);
        component.setAttribute("RulesOnly", p_isRulesOnly ? "Y" : "N");
        // The prepared component is stored on the product itself.
        p_product.setEmbeddedEntity(component);
    }
    
    /**
     * Walks the component tree and looks up each mapping's original entity in the map. Lookup is
     * by that entity, so the map must hold the same entity objects the mappings point to. Mappings
     * whose entity is not in the map are left unchanged.
     */
    public static void setupComponentMappings(Component p_component, final Map<GenericEntity, IComponentMappingConfigurator> p_componentMappingsDetail) {
        //Now lets process any Component mappings
        IGenericNodeProcessor processor = new AbstractGenericNodeProcessor() {
            @Override
            public int process(GenericLeafNode p_child, LinkedEntity p_linkedEntity, GenericNode p_parent, Object p_data) {
                // Assumes every visited leaf and its parent are component mappings. Any other node
                // type throws ClassCastException.
                ComponentMapping mapping = (ComponentMapping)p_child;
                GenericEntity originalEntity = mapping.getOriginalEntity();
                IComponentMappingConfigurator componentMappingConfigurator = p_componentMappingsDetail.get(originalEntity);
                if(componentMappingConfigurator != null) {
                    
                    componentMappingConfigurator.configure((ComponentMapping)p_parent, mapping);
                }
                return 1;
            }
        };
        EntityUtility.processChildrenInTreeOrder(p_component, processor, true);
    }
    
    /**
     * Method to recursively add a data group and its children to the list of ComponentMappings
     * @param p_datagroup the datagroup to add, can be null
     * @param p_isRecursive true if we are to include subgroups
     * @param p_componentDetails map for recording details about the component mapping
     * @param p_isInput the property is an input 
     * @param p_isOutput the property is an output
     * @param p_isMandatory mappings are mandatory
     */
    public static void addDataGroupAndChildrenToComponentMapping(PropertyGroup p_datagroup, boolean p_isRecursive, Map<GenericEntity, IComponentMappingConfigurator> p_componentDetails, boolean p_isInput, boolean p_isOutput, boolean p_isMandatory) {

        // A null group adds nothing.
        if (p_datagroup != null) {
            IndexList children = p_datagroup.getChildrenIndexList();
            for (int i = 0; i < children.size(); i++) {
                // Properties get a configurator, and subgroups are entered only when recursive.
                // Any other child type is ignored.
                GenericEntity child = (GenericEntity)children.getKey(i);
                if (child instanceof Property) {
                    // This replaces any configurator already recorded for the same property, so
                    // the last call wins.
                    p_componentDetails.put(child, new DataStoreComponentMappingConfigurator(p_isInput, p_isOutput, p_isMandatory));
                } else
                    if (p_isRecursive && child instanceof PropertyGroup) {
                        addDataGroupAndChildrenToComponentMapping((PropertyGroup)child, p_isRecursive, p_componentDetails, p_isInput, p_isOutput, p_isMandatory);
                    }
            }
        }
    }

}
