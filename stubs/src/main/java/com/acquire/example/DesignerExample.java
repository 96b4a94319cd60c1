// Plain stand-in host: the designer example, written from this project's calls (it does the host's part and no more).
package com.acquire.example;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.ide.ProjectIDE;
import com.acquire.intelligentforms.ide.actions.CustomAction;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.swing.SwingUtilities;

/**
 * Opens the stand-in designer on a project file, at design time, with the plug-in actions that
 * the classpath resources "ide/custom-actions.txt" name (one class per line) in the "Project"
 * menu. Usage: DesignerExample project.ifp [entity]: with an entity name (or dictionary path),
 * that entity's dialog opens with its dialog handler.
 */
public class DesignerExample
{
    public static final String CUSTOM_ACTIONS = "ide/custom-actions.txt";

    public static void main(String[] p_args) throws Exception
    {
        if (p_args.length < 1)
        {
            System.err.println("Usage: DesignerExample <project.ifp> [entity]");
            System.exit(2);
        }
        ProjectIDE ide = openDesigner(p_args[0]);
        SwingUtilities.invokeLater(() -> {
            ide.setVisible(true);
            if (p_args.length > 1)
            {
                GenericAttributeNode entity = (GenericAttributeNode) ide.getFormContext().getEntity(p_args[1], GenericAttributeNode.class);
                if (entity == null)
                {
                    System.err.println("No entity " + p_args[1] + " in " + p_args[0]);
                }
                else
                {
                    ide.openDialog(entity);
                }
            }
        });
    }

    /** Reads the project at design time and makes the designer frame with the plug-in actions. */
    public static ProjectIDE openDesigner(String p_projectFile) throws Exception
    {
        FormContext.setRuntime(false);
        FormContext context = new FormContext();
        new XmlSerialiser().readProject(context, p_projectFile, null, null, false);
        ProjectIDE ide = new ProjectIDE(context, p_projectFile);
        Enumeration<URL> lists = DesignerExample.class.getClassLoader().getResources(CUSTOM_ACTIONS);
        while (lists.hasMoreElements())
        {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8)))
            {
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    if (!line.trim().isEmpty() && !line.startsWith("#"))
                    {
                        ide.addCustomAction((CustomAction<?>) Class.forName(line.trim()).getDeclaredConstructor().newInstance());
                    }
                }
            }
        }
        return ide;
    }
}
