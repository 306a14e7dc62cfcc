package atg.ticketing.pipeline;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.servlet.RepositoryFormData;
import atg.repository.servlet.RepositoryFormHashtable;
import atg.repository.servlet.RepositoryItemEditor;
import atg.repository.servlet.RepositoryItemEditorImpl;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;

import java.util.Dictionary;

/**
 * Pipeline step that checks an item for required properties. Gaps are recorded as form errors in a
 * RepositoryFormHashtable taken from the additional parameters, and the result is read back from
 * that form data's error handler. With stopOnError set, errors end the chain by returning 0.
 */
public class CheckForRequiredProperties extends GenericService implements
		PipelineProcessor, TicketingPipelineConstants {
	// -------------------------------------
	/**
	 * The class version string.
	 **/
	public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/pipeline/CheckForRequiredProperties.java#3 $$Change: 1174377 $";

	// ------------------------------------------------------------
	// Pipeline return values
	// ------------------------------------------------------------

	/** Successful completion */
	protected static final int SUCCESS = 1;

	// ------------------------------------
	// Pipeline Arguments
	// ------------------------------------

	// ------------------------------------
	/** The name of the RepositoryItem to check, in the additionalParameters. */
	private String mRepositoryItemParamName;

	/**
	 * Set the name of the RepositoryItem parameter. If no repositoryItem
	 * parameter is specified (if this value is null or ""), this pipeline
	 * processor will check the ticket in the event. If this
	 * parameter specifies either "ticket" or "actingAgent", this processor wil
	 * check the corresponding property of the event. Otherwise, this pipeline
	 * processor will check the RepositoryItem in the additionalParameters which
	 * corresponds to the specified name.
	 * 
	 * @param pName
	 *            the name of the repositoryItem parameter.
	 */
	public void setRepositoryItemParamName(String pName) {
		mRepositoryItemParamName = pName;
	}

	/**
	 * Get the name of the RepositoryItem parameter. If no repositoryItem
	 * parameter is specified (if this value is null or ""), this pipeline
	 * processor will check the ticket in the event. If this
	 * parameter specifies either "ticket" or "actingAgent", this processor wil
	 * check the corresponding property of the event. Otherwise, this pipeline
	 * processor will check the RepositoryItem in the additionalParameters which
	 * corresponds to the specified name.
	 * 
	 * @return the name of the repositoryItem parameter.
	 */
	public String getRepositoryItemParamName() {
		return mRepositoryItemParamName;
	}

	// ------------------------------------
	/** The name of the Dictionary parameter, in the additionalParameters. */
	private String mDictionaryParamName = DICTIONARY_PARAM_NAME;

	/**
	 * Set the name of the Dictionary parameter in the Pipeline parameter. This
	 * will be a RepositoryFormHashtable (a Dictionary) which contains the
	 * RepositoryFormData in which any error will be reported.
	 * 
	 * @param pName
	 *            the name of the Dictionary parameter.
	 */
	public void setDictionaryParamName(String pName) {
		mDictionaryParamName = pName;
	}

	/**
	 * Get the name of the Dictionary parameter in the Pipeline parameter. This
	 * will be a RepositoryFormHashtable (a Dictionary) which contains the
	 * RepositoryFormData in which any error will be reported.
	 * 
	 * @return the name of the Dictionary parameter.
	 */
	public String getDictionaryParamName() {
		return mDictionaryParamName;
	}

	// ------------------------------------
	/**
	 * A flag indicating whether this processor should stop if there are errors.
	 */
	private boolean mStopOnError = true;

	/**
	 * Return whether to stop the pipeline chain if there are errors. The
	 * default value is true.
	 * 
	 * @return A flag indicating whether to stop the pipeline chain if there are
	 *         errors.
	 */
	public boolean isStopOnError() {
		return mStopOnError;
	}

	/**
	 * A flag indicating whether to stop the pipeline chain if there are errors.
	 * 
	 * @param pStopOnError
	 *            The stopOnError flag value.
	 */
	public void setStopOnError(boolean pStopOnError) {
		// With false, errors are still recorded in the form data but the chain carries on.
		mStopOnError = pStopOnError;
	}

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	// ------------------------------------------
	// Pipeline Interface Methods
	// ------------------------------------------
	/*************************************************************************************************
	 * Checks the repositoryItem for required properties and returns the result
	 * 
	 * @param pParam
	 *            A TicketingPipelineParameter object.
	 * @param pResult
	 *            A PipelineResult object.
	 * @return 0 if there were errors and stopOnError is set, otherwise 1 (SUCCESS)
	 ************************************************************************************************/
	public int runProcess(Object pParam, PipelineResult pResult)
			throws Exception {

		// Any other parameter type throws ClassCastException.
		TicketingPipelineParameter aParameter = (TicketingPipelineParameter) pParam;

		// Get the RepositoryItem to check
		RepositoryItem aRepositoryItem = getRepositoryItemParam(aParameter,
				getRepositoryItemParamName());
		// The value under this name must be a RepositoryFormHashtable. A missing value gives null
		// and the check then throws NullPointerException. Another Dictionary type throws
		// ClassCastException.
		Dictionary aDictionary = getDictionaryParam(aParameter,
				getDictionaryParamName());

		if (isLoggingDebug()) {
			logDebug("item: " + aRepositoryItem);
			logDebug("dictionary: " + aDictionary);
		}

		// Errors land in the form data for the caller to show. This flag only decides whether the
		// chain stops.
		boolean aErrorFlag = checkForRequiredProperties(aRepositoryItem,
				aDictionary, aParameter);

		// 0 stops the pipeline chain
		int aReturn = (aErrorFlag && isStopOnError()) ? 0 : SUCCESS;
		if (isLoggingDebug()) {
			logDebug("returning: " + aReturn);
		}
		return aReturn;
	} // end of runProcess()

	// -------------------------------------
	/***********************************************************************************************
	 * Returns the list of return codes that this processor can generate. For
	 * this class, this method returns a list consisting of one member = 1 (SUCCESS).
	 * 
	 * @return {1}
	 ********************************************************************************************/
	public int[] getRetCodes() {
		// Only SUCCESS is listed. The 0 returned on error is not a transition; it ends the chain.
		return new int[] { SUCCESS };
	} // end of getRetCodes()

	// -----------------------------
	/***********************************************************************************************
	 * Checks the given repositoryItem for required properties.
	 * 
	 * @param pItem
	 *            The repositoryItem to check.
	 * @param pDictionary
	 *            The dictionary in which validation errors should be placed.
	 * @param pParameter
	 *            A TicketingPipelineParameter object.
	 * @return whether the form data has errors
	 ********************************************************************************************/
	protected boolean checkForRequiredProperties(RepositoryItem pItem,
			Dictionary pDictionary, TicketingPipelineParameter pParameter)
			throws RepositoryException {
		// Get the form data.
		RepositoryFormHashtable aDictionary = (RepositoryFormHashtable) pDictionary;
		// Nothing here clears earlier errors in this form data before the check. The result is the
		// handler's overall error flag.
		RepositoryFormData aFormData = aDictionary.getFormData();
		// Create a repository form editor and use it to check for errors.
		RepositoryItemEditor aFormEditor = createRepositoryItemEditor(aFormData);
		aFormEditor.checkForRequiredProperties(pItem);
		return aFormData.getErrorHandler().getFormError();
	}

	/*************************************************************************************************
	 * Get the repositoryItem which would ordinarily be modified. If the
	 * parameter name is either "ticket" or "actingAgent", then return the
	 * corresponding values. If no parameter was identified, return the ticket
	 * in pParameter. Otherwise, return the RepositoryItem which is
	 * additionalParameter with corresponding name.
	 * 
	 * @param pParameter
	 *            A TicketingPipelineParameter object.
	 * @param pParameterName
	 *            The name of the parameter Map from which item was identified.
	 * @return The RepositoryItem to modify
	 ************************************************************************************************/
	protected RepositoryItem getRepositoryItemParam(
			TicketingPipelineParameter pParameter, String pParameterName) {
		RepositoryItem aRepositoryItem = null;
		// Lookup order: null, "" or "ticket" means the ticket, and "actingAgent" means the acting
		// agent. If that yields null, or for any other name, the same name is looked up in the
		// additional parameters. For example, "ticket" with no ticket set falls back to
		// additionalParameters.get("ticket").
		if (StringUtils.isEmpty(pParameterName)
				|| TICKET_PARAM_NAME.equals(pParameterName)) {
			aRepositoryItem = pParameter.getTicket();
		} else if (ACTING_AGENT_PARAM_NAME.equals(pParameterName)) {
			aRepositoryItem = pParameter.getActingAgent();
		}
		if (aRepositoryItem == null) {
			Object aObject = pParameter.getAdditionalParameters().get(
					pParameterName);
			// A value that is not a RepositoryItem is ignored, so null is returned and the editor
			// is handed a null item.
			if (aObject != null && aObject instanceof RepositoryItem) {
				aRepositoryItem = (RepositoryItem) aObject;
			}
		}

		return aRepositoryItem;
	}

	/*************************************************************************************************
	 * Get the Dictionary (HashTable) in which errors should be listed, from
	 * the additional parameters.
	 * 
	 * @param pParameter
	 *            A TicketingPipelineParameter object.
	 * @param pDictionaryParamName
	 *            The name of the parameter to use to store the Dictionary.
	 * @return A Repository FormData Dictionary.
	 ************************************************************************************************/
	protected Dictionary getDictionaryParam(TicketingPipelineParameter pParameter,
			String pDictionaryParamName) {
		// Unchecked cast. Returns null if the name is absent, and throws ClassCastException for a
		// non-Dictionary value.
		return (Dictionary) pParameter.getAdditionalParameters().get(
				pDictionaryParamName);
	}

	/*************************************************************************************************
	 * Creates an instance of RepositoryItemEditor. Subclasses may override
	 * this method.
	 * 
	 * @param pFormData
	 *            A RepositoryFormData object.
	 * @return A RepositoryItemEditor.
	 ************************************************************************************************/
	protected RepositoryItemEditor createRepositoryItemEditor(
			RepositoryFormData pFormData) {
		// Override to supply a different editor. It receives the same form data whose errors
		// runProcess reads.
		return new RepositoryItemEditorImpl(pFormData);
	}
}
