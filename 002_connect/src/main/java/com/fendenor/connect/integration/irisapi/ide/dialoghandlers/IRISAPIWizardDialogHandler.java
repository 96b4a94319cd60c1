/*
 * Extends the Swagger import wizard's dialog handler so that a Swagger document can be picked from
 * an IRIS API service catalog. The catalog location comes from the chooser or is typed into the
 * ServiceCatalog text field. It is read as a file when one exists at that path, and otherwise
 * fetched as a JSON service call. The services found fill the SwaggerList combo behind a "- Please
 * Choose" entry. Choosing an entry copies its URL into SwaggerDocument. The ServiceCatalog and
 * SwaggerList fields are shown only while SourceType is "Use Service Catalog".
 */
package com.fendenor.connect.integration.irisapi.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.mappingeditor.dialoghandlers.SwaggerImportWizardDialogHandler;
import com.acquire.intelligentforms.ide.mappingeditor.util.swagger.JSONUtils;
import com.acquire.intelligentforms.ide.util.ChooserEvent;
import com.acquire.intelligentforms.ide.util.ChooserEventListener;
import com.acquire.log.UxpLoggerFactory;
import com.acquire.util.FileUtility;
import com.acquire.util.StringUtils;
import com.acquire.util.ui.swing.ComboToolTipRenderer;
import com.fendenor.connect.integration.irisapi.ide.util.IRISAPIServiceCatalog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.slf4j.Logger;

public class IRISAPIWizardDialogHandler extends SwaggerImportWizardDialogHandler implements IGenericDialogHandler, ActionListener, ChooserEventListener, ItemListener {

    private static final Logger LOG                = UxpLoggerFactory.getLogger( IRISAPIWizardDialogHandler.class );
    /**
     * One shared placeholder is inserted at the head of every list put into the combo. Because it
     * is a ServiceAPI, selecting it copies its getUrl result like any real entry.
     */
    private static final IRISAPIServiceCatalog.ServiceAPI DUMMY_SERVICE_CALL = new IRISAPIServiceCatalog.ServiceAPI(null, "- Please Choose",null);

    @Override
    public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
        super.initialiseGenericDialog(p_context, p_dialog, p_object);
        showSourceTypeFields( p_dialog, p_object );
        // The focus hook and the initial population are set up only when the catalog field is a
        // plain text field.
        Object displayComponent = p_object.getDisplayComponent( "ServiceCatalog" );
        if ( displayComponent instanceof JTextField )
        {
            /**
             * This event is a dummy attached to the displayComponent's focus lost event,
             * so that the swagger list is refreshed when the catalog text is edited.
             */
            final int                           attrIndex       = m_object.getAttributeIndex( "ServiceCatalog" );
            // This single event is built once and reused on every focus loss. Its selected text is
            // overwritten each time, so chooserActionPerformed reads the currently typed value
            // whenever the chooser object is not a File.
            final ChooserEvent                  chooserEvent    = new ChooserEvent( getContextObject(), m_dialog, m_object, attrIndex, "ServiceCatalog" );
            ((JTextField)displayComponent).addFocusListener(
                new FocusListener()
                {
                    @Override
                    public void focusLost( FocusEvent p_e ) {
                        chooserEvent.setSelectedText( ((JTextField)displayComponent).getText() );
                        chooserActionPerformed( chooserEvent );
                    }
                    @Override
                    public void focusGained( FocusEvent p_e ) {}
                }
            );
            // populate the swagger list; this will only occur if the attribute
            // already has a value
            Object fieldValue = GenericDialogHelper.getFieldValue( p_object, "ServiceCatalog", displayComponent );
            if ( StringUtils.isNotBlank( fieldValue ) )
            {
                populateSwaggerList( (String)fieldValue );
            }
        }
        Object swaggerListComp = p_object.getDisplayComponent( "SwaggerList" );
        if ( swaggerListComp instanceof JComboBox )
        {
            ((JComboBox)swaggerListComp).setRenderer(
                new ComboToolTipRenderer(
                    new DefaultListCellRenderer()
                )
            );
        }

    }
    @Override
    public void showSourceTypeFields( Object p_dialog, IGenericDialogSpec p_object ) {
        super.showSourceTypeFields( p_dialog, p_object );
        String  sourceType          = (String)GenericDialogHelper.getFieldValue( p_object, "SourceType" );
        // This is an exact string match, so any other SourceType, including null, hides both
        // catalog fields.
        boolean useServiceDoc       = "Use Service Catalog".equals( sourceType );
        GenericDialogHelper.showField( p_dialog, p_object, "ServiceCatalog", useServiceDoc );
        GenericDialogHelper.showField( m_dialog, m_object, "SwaggerList", useServiceDoc );
    }

    @Override
    public void actionPerformed( ActionEvent p_evt )
    {
        // Only the SourceType command refreshes visibility; all other commands are ignored.
        if ( p_evt.getActionCommand().equals( "SourceType" ) )
        {
            showSourceTypeFields( m_dialog, m_object );
        }
    }

    @Override
    public void chooserActionPerformed( ChooserEvent p_chooserEvent ) {
        // Events for other attributes are ignored. A File chosen in the chooser is turned into its
        // processed path, and otherwise the typed text is used.
        if ( p_chooserEvent != null && "ServiceCatalog".equals( p_chooserEvent.getAttributeName() ) )
        {
            String serviceDocument = null;
            Object chooserObject = p_chooserEvent.getChooserObject();
            if ( chooserObject instanceof File )
            {
                serviceDocument = FileUtility.getProcessedPath( (File)chooserObject );
            } else {
                serviceDocument = p_chooserEvent.getSelectedText();
            }
            populateSwaggerList( serviceDocument );
        }
    }

    /**
     * Populate the swagger list from the service catalog.
     * @param p_serviceDocument
     *              the service catalog's location
     */
    private void populateSwaggerList( String p_serviceDocument ) {
        List<IRISAPIServiceCatalog.ServiceAPI> serviceList = getIRISAPIServiceCatalog( p_serviceDocument );
        // Inserting at index 0 needs a modifiable list; the empty fallback is a new ArrayList.
        // When no services are found, the combo holds only the placeholder.
        serviceList.add( 0, DUMMY_SERVICE_CALL );
        GenericDialogHelper.populateComboBox( getContextObject(), m_object, "SwaggerList", serviceList.toArray() );
    }

    /**
     * Read the list of services from a service catalog file or URL.
     * @param p_serviceDocument
     *              the service catalog's location
     * @return the services, or an empty list if none could be read
     */
    protected List<IRISAPIServiceCatalog.ServiceAPI> getIRISAPIServiceCatalog( String p_serviceDocument ) {
        if ( StringUtils.isNotEmpty( p_serviceDocument ) )
        {
            try {
                IRISAPIServiceCatalog    apiCall = new IRISAPIServiceCatalog();
                File                file = new File( p_serviceDocument );
                // A path that exists on disk takes precedence over treating the string as a URL.
                // An existing file with empty content skips the service call and ends in the empty
                // list.
                if ( file.exists() ) // it is a file
                {
                	String jsonFileContent = FileUtility.readFile(p_serviceDocument, null, false, false);
                	if (StringUtils.isNotEmpty(jsonFileContent)) {
                		apiCall.parseResponse(jsonFileContent);
                		return apiCall.getServiceList();
                	}
                } else if ( JSONUtils.invokeJSONServiceCall( p_serviceDocument, apiCall ) ) {
                    return apiCall.getServiceList();
                }
            } catch (Exception e ) {
                // Any failure is shown to the user and logged. The empty list is then returned, so
                // the combo still receives the placeholder.
                JOptionPane.showMessageDialog( getGenericDialog(), "An error occurred whilst invoking the service: " + p_serviceDocument + ". Error: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
                LOG.error( "EXCEPTION", e );
            }
        }
        return new ArrayList<IRISAPIServiceCatalog.ServiceAPI>();

    }
    @Override
    public boolean chooserShowing( ChooserEvent p_chooserEvent ) {
        // Always lets the chooser open.
        return true;
    }

    @Override
    public void itemStateChanged( ItemEvent p_event ) {
        // Item events that arrive before the dialog reports itself initialised are ignored.
        if ( !GenericDialogHelper.isInitialised( m_dialog ) )
        {
            return;
        }
        // Only the SELECTED half of a change is acted on; the DESELECTED event for the previous
        // item is skipped.
        if ( p_event.getStateChange() == ItemEvent.SELECTED )
        {
            if( p_event.getSource() == m_object.getDisplayComponent( "SwaggerList" ) )
            {
                // A selection that is not a ServiceAPI sets SwaggerDocument to the empty string.
                String  swaggerURL = "";
                Object  swaggerService = GenericDialogHelper.getFieldValue( m_object, "SwaggerList" );
                if ( swaggerService instanceof IRISAPIServiceCatalog.ServiceAPI )
                {
                    swaggerURL = ((IRISAPIServiceCatalog.ServiceAPI)swaggerService).getUrl();
                }
                GenericDialogHelper.setFieldValue( getContextObject(), m_object, "SwaggerDocument", swaggerURL );
            }
        }
    }
}
