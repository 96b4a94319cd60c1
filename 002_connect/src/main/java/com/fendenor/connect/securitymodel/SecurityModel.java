/*
 * Builds an in-memory list of permitted service and operation names and answers checkService and
 * checkOperation against it. The list is filled from form session data groups or from an XML file.
 * All entries go through addOperation, which strips '.' and keys services and operations by their
 * upper-case names, so lookups ignore case. The two data-group constructors pass this object to
 * DataUtility.iterateOverAllInstancesDataGroup as its IDataGroupProcessor. The number of
 * parameters they pass decides how processDataGroupInstance reads each instance. The no-argument
 * constructor sets access-all-areas, so both checks pass without looking at the list.
 */
package com.fendenor.connect.securitymodel;

import com.acquire.exception.UxpRuntimeException;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.IDataGroupProcessor;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.data.util.DataUtility;
import com.acquire.util.StringUtils;
import com.acquire.util.xml.XmlUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SecurityModel implements IDataGroupProcessor {
    private static final String SERVICE_DATA_ITEM_NAME = "service";
    private static final String OPERATION_DATA_ITEM_NAME = "operation";
    /**
     * When true, checkOperation and checkService return true at once; only the no-argument
     * constructor sets it.
     */
    private final boolean m_accessAllAreas;

    /**
     * Keyed by the upper-cased, dot-stripped service name; the value keeps the dot-stripped name
     * in the case first seen.
     */
    private final Map<String, SecurityModelService> m_services;

    /**
     * Unrestricted model: the map stays empty because the checks return before reading it.
     */
    public SecurityModel() {
        m_services = new HashMap<>();
        m_accessAllAreas = true;
    }

    /**
     * Reads every instance of one data group whose items are fixed as ".service" and ".operation".
     */
    public SecurityModel(FormSession p_formSession, String p_dataGroupName) throws Exception {
        m_services = new HashMap<>();
        m_accessAllAreas = false;

        SessionDictionary sessionDictionary = p_formSession.getSessionDictionary();
        String serviceDataGroupName = sessionDictionary.getProcessedPropertyGroupName(p_dataGroupName);

        // The empty parameter array is what makes processDataGroupInstance use the fixed
        // ".service" and ".operation" item names.
        DataUtility.iterateOverAllInstancesDataGroup(p_formSession, serviceDataGroupName + "[A]", new Object[0], this, true, null, null, false);
    }

    /**
     * Example: service "Access[A].service" gives group "Access" and postfix ".service"; operation
     * "Access[A].ops[A].name" gives group "Access[A].ops" and postfix ".name". The groups differ,
     * so the operation group postfix is ".ops" and three parameters are passed. An operation of
     * "Access[A].operation" shares the group "Access", so two parameters are passed.
     */
    public SecurityModel(FormSession p_formSession, String p_serviceDataItemName, String p_operationDataItemName) throws Exception {
        m_services = new HashMap<>();
        m_accessAllAreas = false;

        // lastIndexOf takes the final "[A]" as the iterated group; the +3 below skips the three
        // characters of "[A]" itself.
        int serviceDGIdx = p_serviceDataItemName.lastIndexOf("[A]");
        if (serviceDGIdx == -1) {
            throw new UxpRuntimeException("Invalid service data item name: " + p_serviceDataItemName + ", does not include [A] reference.");
        }
        String serviceDG = p_serviceDataItemName.substring(0, serviceDGIdx);
        String serviceDIPostfix = p_serviceDataItemName.substring(serviceDGIdx + 3);

        int operationDGIdx = p_operationDataItemName.lastIndexOf("[A]");
        if (operationDGIdx == -1) {
            throw new UxpRuntimeException("Invalid operation data item name: " + p_operationDataItemName + ", does not include [A] reference.");
        }
        // The prefix check ensures the operation group begins with the service group, which the
        // substring in the nested branch depends on.
        if (!p_operationDataItemName.startsWith(serviceDG)) {
            throw new UxpRuntimeException("Invalid operation data item name: " + p_operationDataItemName + ", it should be part of the service data group:" + serviceDG);
        }

        String operationDG = p_operationDataItemName.substring(0, operationDGIdx);
        String operationDIPostfix = p_operationDataItemName.substring(operationDGIdx + 3);

        Object params[] = null;
        if (serviceDG.equals(operationDG)) {
            params = new Object[] {serviceDIPostfix, operationDIPostfix};
        } else {
            // Skips the service group name plus its "[A]", leaving the child group path relative
            // to a service instance, e.g. ".ops".
            String operationDGPostfix = operationDG.substring(serviceDG.length() + 3);
            params = new Object[] {serviceDIPostfix, operationDGPostfix, operationDIPostfix};
        }

        // Two parameters lead to a flat read of each instance, three to a nested read.
        DataUtility.iterateOverAllInstancesDataGroup(p_formSession, serviceDG + "[A]", params, this, true, null, null, false);
    }

    /**
     * Each <data> element holds <row> elements; in each row the first <column> is the service and
     * the second the operation. Example: rows (Accounts, read) then ("", write) give Accounts both
     * read and write. Rows before any service name has been seen, and rows with an empty
     * operation, are skipped.
     */
    public SecurityModel(InputStream p_stream) throws IOException, SAXException, ParserConfigurationException {
        m_services = new HashMap<>();
        m_accessAllAreas = false;

        Document doc = getXMLDocument(p_stream);
        doc.getDocumentElement().normalize();

        NodeList dataNodes = doc.getElementsByTagName("data");
        for (int dataIndex = 0; dataIndex < dataNodes.getLength(); dataIndex++) {
            Node data = dataNodes.item(dataIndex);

            NodeList rows = ((Element) data).getElementsByTagName("row");
            // Reset for each <data> element, so a blank service column never continues a service
            // from another data element.
            String previousServiceName = null;
            for (int rowIndex = 0; rowIndex < rows.getLength(); rowIndex++) {
                Node row = rows.item(rowIndex);

                // getElementsByTagName matches descendants at any depth, not only direct children.
                NodeList columns = ((Element) row).getElementsByTagName("column");
                String serviceName = columns.item(0).getTextContent();
                String operationName = columns.item(1).getTextContent();
                // An empty service column continues the service of the previous row
                if (StringUtils.isEmpty(serviceName)) {
                    serviceName = previousServiceName;
                } else {
                    previousServiceName = serviceName;
                }

                if (!StringUtils.isEmpty(serviceName) && !StringUtils.isEmpty(operationName)) {
                    addOperation(serviceName, operationName);
                }
            }
        }
    }

    private static Document getXMLDocument(InputStream p_stream) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilder dBuilder = XmlUtility.getDocumentBuilder(false);

        return dBuilder.parse(p_stream);
    }

    /**
     * Used on both the stored names and the checked names, so a name with dots matches the same
     * name without them.
     */
    private String stripNastyChars(String p_name) {
        return StringUtils.removeChar(p_name, '.', false);
    }

    /**
     * Example: adding "Acc.ounts" and later "ACCOUNTS" both land under key "ACCOUNTS", and the
     * service keeps the name "Accounts". Adding the same operation twice only replaces the entry
     * under its upper-case key.
     */
    protected void addOperation(String p_service, String p_operation) {
        String serviceName = stripNastyChars(p_service);
        SecurityModelService service = m_services.get(serviceName.toUpperCase());
        if (service == null) {
            service = new SecurityModelService(serviceName);
            m_services.put(service.getName().toUpperCase(), service);
        }

        service.addOperation(new SecurityModelOperation(stripNastyChars(p_operation)));
    }

    @Override
    public boolean processDataGroupInstance(FormSession p_formSession, String p_fullName, Object[] p_paramValues) throws Exception {
        if (p_paramValues.length == 0) {
            return processFlatDataGroup(p_formSession, p_fullName, '.' + SERVICE_DATA_ITEM_NAME, '.' + OPERATION_DATA_ITEM_NAME);
        }
        if (p_paramValues.length == 2) {
            return processFlatDataGroup(p_formSession, p_fullName, (String)p_paramValues[0], (String)p_paramValues[1]);
        }
        if (p_paramValues.length == 3) {
            return processNestedDataGroup(p_formSession, p_fullName, (String)p_paramValues[0], (String)p_paramValues[1], (String)p_paramValues[2]);
        }
        return false;
    }

    /**
     * Both items come from the same instance named by the iterator. If either is null, the pair is
     * skipped and only a debug message is written.
     */
    protected boolean processFlatDataGroup(FormSession p_formSession, String p_serviceDGName, String p_serviceDIPostfix, String p_operationDIPostfix) {
        SessionDictionary sessionDictionary = p_formSession.getSessionDictionary();
        String serviceName = (String) sessionDictionary.getPropertyValue(p_serviceDGName + p_serviceDIPostfix);
        if (serviceName == null) {
            logMissingDataItem(p_formSession, p_serviceDGName, p_serviceDIPostfix);
            return false;
        }

        String operationName = (String) sessionDictionary.getPropertyValue(p_serviceDGName + p_operationDIPostfix);
        if (operationName == null) {
            logMissingDataItem(p_formSession, p_serviceDGName, p_operationDIPostfix);
            return false;
        }
        addOperation(serviceName, operationName);

        return true;
    }

    /**
     * Reads one service per instance, then every numbered child operation instance under it. If
     * the child group has no instances, nothing is added but true is still returned. The first
     * missing operation stops the loop, and operations already added stay in the model.
     */
    protected boolean processNestedDataGroup(FormSession p_formSession, String p_serviceDGName, String p_serviceDIPostfix, String p_operationDGPostfix, String p_operationDIPostfix) {
        SessionDictionary sessionDictionary = p_formSession.getSessionDictionary();
        String serviceName = (String) sessionDictionary.getPropertyValue(p_serviceDGName + p_serviceDIPostfix);
        if (serviceName == null) {
            logMissingDataItem(p_formSession, p_serviceDGName, p_serviceDIPostfix);
            return false;
        }

        String operationDataGroupName = p_serviceDGName + p_operationDGPostfix;
        int lastInstance = sessionDictionary.getLastInstance(operationDataGroupName);
        // Instances are numbered from 1 up to the last instance inclusive, matching the "[i]"
        // names built below.
        for (int i = 1; i <= lastInstance; i++) {
            String operationName = (String) sessionDictionary.getPropertyValue(operationDataGroupName + "[" + i + "]" + p_operationDIPostfix);
            if (operationName == null) {
                logMissingDataItem(p_formSession, p_operationDGPostfix, p_operationDIPostfix);
                return false;
            }
            addOperation(serviceName, operationName);
        }

        return true;
    }

    /**
     * substring(1) drops the leading '.' of the postfix in the message; the message is written
     * only at debug level 2 or higher.
     */
    private void logMissingDataItem(FormSession p_formSession, String p_dataGroupName, String p_dataItemName) {
        if (p_formSession.getDebugLevel() >= 2) {
            p_formSession.outputDebugMessage("Data item with name '" + p_dataItemName.substring(1) + "' not found in data group " + p_dataGroupName, 2);
        }
    }

    /**
     * Both names are matched case-insensitively and without '.', as they were stored.
     */
    public boolean checkOperation(String p_service, String p_operation) {
        // Example: checkOperation("accounts", "Re.ad") looks up "ACCOUNTS" and then "READ". An
        // unknown service gives false even if the operation exists elsewhere.
        if (m_accessAllAreas) {
            return true;
        }

        SecurityModelService service = m_services.get(stripNastyChars(p_service).toUpperCase());
        if (service != null) {
            return service.getOperations().containsKey(stripNastyChars(p_operation).toUpperCase());
        }

        return false;
    }

    /**
     * A service only exists once addOperation has added an operation to it, so a true result means
     * at least one operation is stored for it.
     */
    public boolean checkService(String p_service) {
        if (m_accessAllAreas) {
            return true;
        }

        SecurityModelService service = m_services.get(stripNastyChars(p_service).toUpperCase());
        if (service != null) {
            return true;
        }

        return false;
    }

    /**
     * The returned map is a copy, but it holds the same service objects, whose operation maps are
     * live.
     */
    public Map<String, SecurityModelService> getServices() {
        return new HashMap<>(m_services);
    }
}
