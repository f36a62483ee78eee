/*
 * Empty class with no fields, constructors or methods declared.
 */
package app.survey.request;

public class SurveyRequest {
}
