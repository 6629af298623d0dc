package gr.almeto.ScreenOn;

import android.graphics.drawable.Drawable;

/**
 * One row of the main list: a title over a second line (the stored key), a left icon and whether
 * the row is checked.
 */
public class TestList1Item {
	private String text1;
	private String text2;
	private Drawable iconLeft;
	private boolean checked;

	public String getText1() {
		return text1;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public String getText2() {
		return text2;
	}

	/**
	 * The second line is the stored key, so it must equal the database entry exactly for the check
	 * to match.
	 */
	public void setText2(String text2) {
		this.text2 = text2;
	}

	public Drawable getIconLeft() {
		return iconLeft;
	}

	public void setIconLeft(Drawable iconLeft) {
		this.iconLeft = iconLeft;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
