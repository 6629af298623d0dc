/*
 * Supplies list rows that each show an item's two texts, its left icon and a checkbox, with even
 * positions on a dark gray background. getView inflates a new row and fills it from the item at
 * that position. It ties the checkbox to the item's checked flag and to the shared database in
 * ScreenOn: checking inserts the item's second text and unchecking deletes it. Items come from
 * addItem or setListItems, and the count, item and id lookups all index that same list.
 */
package gr.almeto.ScreenOn;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TestList1ItemAdapter extends BaseAdapter {
	/** Remember our context so we can use it when constructing views. */
	private Context mContext;

	private List<TestList1Item> mItems = new ArrayList<TestList1Item>();
	private LinearLayout linear;

	private LayoutInflater inflater;

	public TestList1ItemAdapter(Context context) {
		mContext = context;

		inflater = LayoutInflater.from(mContext);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View btv = null;
		try {
			btv = inflater.inflate(R.layout.testlistitem,null);
			linear = ((LinearLayout) btv
					.findViewById(R.id.itemLinear));
			
			// Positions 0, 2, 4 and so on get dark gray, so row colors alternate.
			if(position % 2 == 0){
				linear.setBackgroundColor(Color.DKGRAY);				
			}

			btv.setTag(mItems.get(position));

			// First row
			TextView text1 = (TextView) btv
					.findViewById(R.id.GeneralText1);
			text1.setText(mItems.get(position).getText1());
			// Second row
			TextView text2 = (TextView) btv
					.findViewById(R.id.GeneralText2);
			text2.setText(mItems.get(position).getText2());

			ImageView imageLeft = (ImageView) btv
					.findViewById(R.id.GeneralImageLeft);
			imageLeft.setImageDrawable(mItems.get(position).getIconLeft());

			// The checkbox id holds the item position for the listener
			CheckBox checkbox = (CheckBox) btv
					.findViewById(R.id.GeneralCheckbox);
			// Setting the view id to the position lets the single listener find its item through
			// getId.
			checkbox.setId(position);
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mItems.get(buttonView.getId()).setChecked(isChecked);

					// DataBase
					if(isChecked)
					ScreenOn.dataBase.insertTitle(mItems.get(buttonView.getId()).getText2());
					else
						ScreenOn.dataBase.deleteTitle(mItems.get(buttonView.getId()).getText2());
				}
			});
			// The listener is attached before this call. If the item's flag differs from the
			// inflated checkbox state, the listener fires here and repeats the database insert or
			// delete.
			checkbox.setChecked(mItems.get(position).isChecked());

		} catch (Exception ev) {
			ev.printStackTrace();
		}
		return btv;
	}

	/**
	 * Add a TestListItem to this ItemAdapter
	 * 
	 * @param it
	 *            TestListItem
	 */
	public void addItem(TestList1Item it) {
		mItems.add(it);
	}

	public void setListItems(List<TestList1Item> lit) {
		// Keeps the caller's list object itself, so the adapter reads whatever changes are later
		// made to that list.
		mItems = lit;
	}

	/** @return The number of items in the adapter */
	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public TestList1Item getItemRef(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when it moves.
		return position;
	}
}
