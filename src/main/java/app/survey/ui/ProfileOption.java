/*
 * Option row model with a fixed icon resource, label and value, and a selected flag that
 * setSelected can change after construction.
 */
package app.survey.ui;

public class ProfileOption {
	private final int iconRes;
	private final String label;
	private boolean selected;
	private final String value;

	/**
	 * Stores the arguments as given, with no null checks.
	 */
	public ProfileOption(int iconRes, String label, boolean selected, String value) {
		this.iconRes = iconRes;
		this.label = label;
		this.selected = selected;
		this.value = value;
	}

	public int getIconRes() {
		return iconRes;
	}

	public String getLabel() {
		return label;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getValue() {
		return value;
	}
}
