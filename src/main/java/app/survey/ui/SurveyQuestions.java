/*
 * Builds the fixed answer lists for the profile questions, one fresh array per call. Each option
 * is built from a drawable id, the text of a string resource read from the given Resources, a
 * false flag and a code string. New objects are made on every call, so marking an option selected
 * in one adapter leaves lists built by other calls unchanged. QuestionType names the kinds of
 * question.
 */
package app.survey.ui;

import android.content.res.Resources;

import com.ixtarel.ixtarel_app.R;

public class SurveyQuestions {
	/**
	 * Seven options coded "0" to "6". Labels are read from res on each call, so they follow the
	 * current configuration.
	 */
	public static ProfileOption[] createChildrenOptions(Resources res) {
		return new ProfileOption[] {
			new ProfileOption(
				R.drawable.j,
				res.getString(R.string.T),
				false,
				"0"
			),
			new ProfileOption(
				R.drawable.l,
				res.getString(R.string.y),
				false,
				"1"
			),
			new ProfileOption(
				R.drawable.s,
				res.getString(R.string.N),
				false,
				"2"
			),
			new ProfileOption(
				R.drawable.r,
				res.getString(R.string.M),
				false,
				"3"
			),
			new ProfileOption(
				R.drawable.d,
				res.getString(R.string.i),
				false,
				"4"
			),
			new ProfileOption(
				R.drawable.c,
				res.getString(R.string.h),
				false,
				"5"
			),
			new ProfileOption(
				R.drawable.h,
				res.getString(R.string.t),
				false,
				"6"
			),
		};
	}

	/**
	 * Codes run from "0" to "3". The icons k, m, q and t are the same ones createOccupationOptions
	 * reuses.
	 */
	public static ProfileOption[] createEducationOptions(Resources res) {
		return new ProfileOption[] {
			new ProfileOption(
				R.drawable.k,
				res.getString(R.string.v),
				false,
				"0"
			),
			new ProfileOption(
				R.drawable.m,
				res.getString(R.string.w),
				false,
				"1"
			),
			new ProfileOption(
				R.drawable.q,
				res.getString(R.string.G),
				false,
				"2"
			),
			new ProfileOption(
				R.drawable.t,
				res.getString(R.string.Q),
				false,
				"3"
			),
		};
	}

	/**
	 * Unlike the children and education lists, the codes here start at "1", running from "1" to
	 * "6".
	 */
	public static ProfileOption[] createMaritalStatusOptions(Resources res) {
		return new ProfileOption[] {
			new ProfileOption(
				R.drawable.o,
				res.getString(R.string.J),
				false,
				"1"
			),
			new ProfileOption(
				R.drawable.f,
				res.getString(R.string.A),
				false,
				"2"
			),
			new ProfileOption(
				R.drawable.i,
				res.getString(R.string.n),
				false,
				"3"
			),
			new ProfileOption(
				R.drawable.n,
				res.getString(R.string.I),
				false,
				"4"
			),
			new ProfileOption(
				R.drawable.a,
				res.getString(R.string.e),
				false,
				"5"
			),
			new ProfileOption(
				R.drawable.u,
				res.getString(R.string.R),
				false,
				"6"
			),
		};
	}

	/**
	 * Ten options coded "1" to "10". The icons cycle through k, m, q and t in that order, so an
	 * icon alone does not identify an option; the code does.
	 */
	public static ProfileOption[] createOccupationOptions(Resources res) {
		return new ProfileOption[] {
			new ProfileOption(
				R.drawable.k,
				res.getString(R.string.K),
				false,
				"1"
			),
			new ProfileOption(
				R.drawable.m,
				res.getString(R.string.j),
				false,
				"2"
			),
			new ProfileOption(
				R.drawable.q,
				res.getString(R.string.z),
				false,
				"3"
			),
			new ProfileOption(
				R.drawable.t,
				res.getString(R.string.H),
				false,
				"4"
			),
			new ProfileOption(
				R.drawable.k,
				res.getString(R.string.p),
				false,
				"5"
			),
			new ProfileOption(
				R.drawable.m,
				res.getString(R.string.o),
				false,
				"6"
			),
			new ProfileOption(
				R.drawable.q,
				res.getString(R.string.F),
				false,
				"7"
			),
			new ProfileOption(
				R.drawable.t,
				res.getString(R.string.P),
				false,
				"8"
			),
			new ProfileOption(
				R.drawable.k,
				res.getString(R.string.k),
				false,
				"9"
			),
			new ProfileOption(
				R.drawable.m,
				res.getString(R.string.S),
				false,
				"10"
			),
		};

	}

	/**
	 * The only list with letter codes, "m" and "f", rather than numbers.
	 */
	public static ProfileOption[] createSexOptions(Resources res) {
		return new ProfileOption[] {
			new ProfileOption(
				R.drawable.g,
				res.getString(R.string.m),
				false,
				"m"
			),
			new ProfileOption(
				R.drawable.b,
				res.getString(R.string.f),
				false,
				"f"
			)
		};
	}
	/**
	 * Eight kinds. SEX, EDUCATION, OCCUPATION, CHILDREN and MARITAL_STATUS match the builders
	 * above by name, while MAIL, POSTAL_CODE and BIRTH_DATE have no builder in this class.
	 */
	public static enum QuestionType {
		MAIL, SEX, POSTAL_CODE, BIRTH_DATE, EDUCATION, OCCUPATION, CHILDREN, MARITAL_STATUS,
	}
}
