package app.survey.response;

import org.json.JSONObject;

import app.survey.request.SurveyRequest;

public interface JsonResponder {

	/**
	 * Builds the JSON reply for sr; the answered flag is passed through as given.
	 */
	JSONObject respond(SurveyRequest sr, boolean answered);

}
