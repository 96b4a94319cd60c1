// Plain stand-in for the platform class XmlSerialiser, written from this project's calls.
package com.acquire.intelligentforms.serialiser.xmlserialiser;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Project;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.systemword.SystemWordAttribute;
import com.acquire.intelligentforms.rules.Rule;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes project files (.ifp): plain XML of the entity tree. Each entity is a
 * &lt;node class="..." name="..."&gt; element holding its attributes as &lt;attr name="..."&gt;value&lt;/attr&gt;
 * and its children as nested nodes; a rule's false rules carry branch="false"; a
 * &lt;systemword class="..."/&gt; names a system word of the project (made with its no-argument constructor). A class name
 * without a package is looked up in the platform's entities, entities.root and rules packages.
 * The root node is the Project.
 */
public class XmlSerialiser
{
    private static final String[] SHORT_PACKAGES = {
        "com.acquire.intelligentforms.entities.", "com.acquire.intelligentforms.entities.root.",
        "com.acquire.intelligentforms.rules." };

    /** Reads the project file into the context (its project and project folder). */
    public void readProject(FormContext p_context, String p_fileName, Object p_arg1, Object p_arg2, boolean p_flag)
        throws Exception
    {
        File file = new File(p_fileName);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        GenericEntity project = readNode(p_context, root);
        if (!(project instanceof Project))
        {
            throw new IllegalArgumentException(p_fileName + ": the root node is not a Project");
        }
        p_context.setProject((Project) project);
        p_context.setProjectDir(file.getAbsoluteFile().getParent());
        for (PropertyGroup group : p_context.getEntitiesListByLookupClass(PropertyGroup.class))
        {
            group.addLinkedStructureChildren();
        }
    }

    private GenericEntity readNode(ContextObject p_context, Element p_element) throws Exception
    {
        GenericEntity entity = createEntity(p_context, p_element.getAttribute("class"));
        entity.setName(p_element.hasAttribute("name") ? p_element.getAttribute("name") : null);
        for (Node child = p_element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (!(child instanceof Element))
            {
                continue;
            }
            Element element = (Element) child;
            if ("attr".equals(element.getTagName()))
            {
                ((GenericNode) entity).setAttribute(element.getAttribute("name"), element.getTextContent());
            }
            else if ("systemword".equals(element.getTagName()))
            {
                p_context.addSystemWord((SystemWordAttribute) Class.forName(element.getAttribute("class")).getConstructor().newInstance());
            }
            else if ("node".equals(element.getTagName()))
            {
                GenericEntity childEntity = readNode(p_context, element);
                if ("false".equals(element.getAttribute("branch")))
                {
                    ((Rule) entity).addFalseRule((Rule) childEntity, false);
                }
                else
                {
                    ((GenericNode) entity).addChild(childEntity);
                }
            }
        }
        return entity;
    }

    /** A new entity of the class, made with its one-argument (context) constructor, else its no-argument one. */
    private static GenericEntity createEntity(ContextObject p_context, String p_className) throws Exception
    {
        Class<?> entityClass = null;
        if (p_className.indexOf('.') >= 0)
        {
            entityClass = Class.forName(p_className);
        }
        else
        {
            for (String prefix : SHORT_PACKAGES)
            {
                try
                {
                    entityClass = Class.forName(prefix + p_className);
                    break;
                }
                catch (ClassNotFoundException e)
                {
                    // try the next package
                }
            }
            if (entityClass == null)
            {
                throw new ClassNotFoundException(p_className);
            }
        }
        for (Constructor<?> constructor : entityClass.getConstructors())
        {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == 1 && types[0].isInstance(p_context))
            {
                return (GenericEntity) constructor.newInstance(p_context);
            }
        }
        GenericEntity entity = (GenericEntity) entityClass.getConstructor().newInstance();
        entity.setContext(p_context);
        return entity;
    }

    /** As below; the version-control connection and the output properties are not used here. */
    public void writeProject(FormContext p_context, String p_fileName, Object p_vcConnection, Object p_outputProperties, Object p_arg)
        throws Exception
    {
        writeProject(p_context, p_fileName, p_vcConnection, p_outputProperties);
    }

    /** Writes the context's project to the file. */
    public void writeProject(FormContext p_context, String p_fileName, Object p_arg1, Object p_arg2) throws Exception
    {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = writeNode(document, p_context.getProject(), false);
        for (SystemWordAttribute word : p_context.getSystemWords())
        {
            Element element = document.createElement("systemword");
            element.setAttribute("class", word.getClass().getName());
            root.appendChild(element);
        }
        document.appendChild(root);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        File file = new File(p_fileName);
        if (file.getAbsoluteFile().getParentFile() != null)
        {
            // a new project's folder is made with its file
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }

    private Element writeNode(Document p_document, GenericEntity p_entity, boolean p_falseBranch)
    {
        Element element = p_document.createElement("node");
        String className = p_entity.getClass().getName();
        for (String prefix : SHORT_PACKAGES)
        {
            if (className.startsWith(prefix) && className.indexOf('.', prefix.length()) < 0)
            {
                className = className.substring(prefix.length());
            }
        }
        element.setAttribute("class", className);
        if (p_entity.getName() != null)
        {
            element.setAttribute("name", p_entity.getName());
        }
        if (p_falseBranch)
        {
            element.setAttribute("branch", "false");
        }
        if (p_entity instanceof GenericNode)
        {
            for (Map.Entry<String, Object> attribute : ((GenericNode) p_entity).getAttributes().entrySet())
            {
                Element attr = p_document.createElement("attr");
                attr.setAttribute("name", attribute.getKey());
                attr.setTextContent(String.valueOf(attribute.getValue()));
                element.appendChild(attr);
            }
        }
        if (p_entity instanceof GenericNode)
        {
            for (GenericEntity child : ((GenericNode) p_entity).getChildren())
            {
                element.appendChild(writeNode(p_document, child, false));
            }
        }
        if (p_entity instanceof Rule)
        {
            for (Rule rule : ((Rule) p_entity).getFalseRules())
            {
                element.appendChild(writeNode(p_document, rule, true));
            }
        }
        return element;
    }
}
