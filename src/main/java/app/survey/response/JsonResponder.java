package app.survey.response;

import org.json.JSONObject;

import app.survey.request.SurveyRequest;

public interface JsonResponder {

	/**
	 * Builds the JSON reply for request; the answered flag is passed through as given.
	 */
	JSONObject respond(SurveyRequest request, boolean answered);

}
