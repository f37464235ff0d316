/*
 * Lets the user choose which field one display slot shows for one activity type. The activity type
 * and slot arrive in the arguments; onCreate reads the slot's current field through
 * CustomValueMeta, fillView builds a fixed list of category headers and selectable fields, and
 * ListAdapter draws both kinds of row, highlighting the current field. Tapping a field writes it
 * back through CustomValueMeta, closes the dialog and notifies the host activity, which must
 * implement OnDismissListener.
 */
package cz.ixvovo.eVito.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.provider.CustomValueMeta;
import cz.ixvovo.eVito.supportStructures.Track;

import java.util.ArrayList;
import java.util.Map;

public class FragCustomDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Fields a slot can display; undefined marks a slot with no choice yet and has no row in the
	 * list.
	 */
	public static enum ViewableFields {
		undefined, actualSpeed, averageSpeed, maxSpeed, distance, altitude, elevation, burnedCalories, bpm, laps, tempo
	}

	private static final String ACTIVITY = "activity";
	private static final String VALUE = "value";
	private DialogInterface.OnDismissListener mListener;
	/**
	 * Field highlighted in the list; Item constructors compare against it, so it must be set
	 * before fillView runs.
	 */
	private ViewableFields mSelected = ViewableFields.undefined;
	private ValueType mValue;
	private Track.ActivityType mType;

	/**
	 * The display slots of one activity type; together with the activity type it selects which
	 * stored value is edited.
	 */
	public static enum ValueType {
		mainValue, firstValue, secondValue, thirdValue;
	}

	/**
	 * Both enums go into the bundle as Serializable, so they survive the fragment being recreated.
	 */
	public static FragCustomDialog newInstance(Track.ActivityType type, ValueType value) {
		FragCustomDialog fragment = new FragCustomDialog();
		Bundle args = new Bundle();
		args.putSerializable(ACTIVITY, type);
		args.putSerializable(VALUE, value);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnDismissListener, or this cast throws on attach.
		mListener = (DialogInterface.OnDismissListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		mType = (Track.ActivityType) getArguments().getSerializable(ACTIVITY);
		mValue = (ValueType) getArguments().getSerializable(VALUE);
		// Reads the stored field for every slot of this activity type, then picks out the one for
		// mValue.
		Map<ValueType, ViewableFields> list = CustomValueMeta.getValues(getActivity().getContentResolver(), mType);
		// An undefined entry keeps mSelected at undefined and a missing entry sets it to null;
		// neither matches any row, so nothing is highlighted.
		if (list.get(mValue) != ViewableFields.undefined) {
			mSelected = list.get(mValue);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.customize_dialog, container, false);
		// The inflated layout must have the ListView as its first child, otherwise this cast
		// fails.
		ListView lv = (ListView) rl.getChildAt(0);
		// fillView runs here, after onCreate, so each Item sees the final mSelected value.
		lv.setAdapter(new ListAdapter(getActivity(), fillView()));
		lv.setOnItemClickListener(this);
		return rl;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme());
		dialog.setTitle("Opravdu chcete?");
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(mListener);
		return dialog;
	}

	/**
	 * Common type for header and field rows so one list can hold both; the adapter uses isCategory
	 * to choose the row layout.
	 */
	private interface ListItem {
		public boolean isCategory();
	}

	/**
	 * Header row; categoryType only selects the icon drawn next to the text.
	 */
	private class Category implements ListItem {
		public final String text;
		public final ToggleStartActivityItem.StartActivityItemType categoryType;

		public Category(String text, ToggleStartActivityItem.StartActivityItemType type) {
			this.text = text;
			this.categoryType = type;
		}

		@Override
		public boolean isCategory() {
			return true;
		}
	}

	/**
	 * Selectable row; isSelected is fixed when the item is built, so the highlight reflects the
	 * stored value at creation time.
	 */
	private class Item implements ListItem {
		public final String text;
		public final ViewableFields field;
		public boolean isSelected;

		public Item(String text, ViewableFields type) {
			this.text = text;
			this.field = type;
			this.isSelected = (type == mSelected);
		}

		@Override
		public boolean isCategory() {
			return false;
		}
	}

	/**
	 * Order here is the on-screen order: each Category is followed by the fields that belong under
	 * it, and tempo sits under the speed group.
	 */
	private ArrayList<ListItem> fillView() {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new Category("Rychlost", ToggleStartActivityItem.StartActivityItemType.speed));
		items.add(new Item("Aktuální", ViewableFields.actualSpeed));
		items.add(new Item("Průměrná", ViewableFields.averageSpeed));
		items.add(new Item("Maximální", ViewableFields.maxSpeed));
		items.add(new Item("Tempo", ViewableFields.tempo));
		items.add(new Category("Trasa", ToggleStartActivityItem.StartActivityItemType.map));
		items.add(new Item("Vzdálenost", ViewableFields.distance));
		items.add(new Item("Převýšení", ViewableFields.elevation));
		items.add(new Item("Nadmořská výška", ViewableFields.altitude));
		items.add(new Category("Energie", ToggleStartActivityItem.StartActivityItemType.energy));
		items.add(new Item("Spálené kalorie", ViewableFields.burnedCalories));
		items.add(new Item("Srdeční tep", ViewableFields.bpm));
		items.add(new Item("Počet okruhů", ViewableFields.laps));
		return items;
	}

	/**
	 * Adapter over the mixed header and field list, with one layout and holder per row kind.
	 */
	private class ListAdapter extends BaseAdapter {

		private ArrayList<ListItem> mContent;
		private LayoutInflater mInflater;
		/**
		 * Separate holders per row kind; each is reassigned on every getView call and only used
		 * within it.
		 */
		private ViewHolder itemHolder;
		private ViewHolder mHolder;

		public ListAdapter(Context context, ArrayList<ListItem> list) {
			mContent = list;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycling within one row kind, so a convertView passed to
			// inflateItem or inflateCategory always carries the matching holder.
			return 2;
		}

		@Override
		public int getItemViewType(int pos) {
			return getItem(pos) instanceof Category ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int pos) {
			// Header rows are not clickable, so onItemClick only ever receives Item rows.
			return !(getItem(pos) instanceof Category);
		}

		@Override
		public int getCount() {
			return mContent.size();
		}

		@Override
		public Object getItem(int position) {
			return mContent.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick works from the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view may be passed in; each branch reuses it or inflates its own layout.
			return !((ListItem) getItem(position)).isCategory() ? inflateItem(position, convertView, parent) : inflateCategory(position, convertView, parent);
		}

		private View inflateCategory(int position, View convertView, ViewGroup parent) {
			// A new view gets a holder stored as its tag; a recycled one returns its holder from
			// the tag, skipping the findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.custom_value_category, parent, false);
				mHolder = new ViewHolder();
				mHolder.text = (TextView) convertView.findViewById(R.id.customCategoryTitle);
				mHolder.iv = (ImageView) convertView.findViewById(R.id.customCategoryImage);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			mHolder.text.setText(((Category) getItem(position)).text);
			mHolder.iv.setImageResource(getResource(((Category) getItem(position)).categoryType));
			return convertView;
		}

		/**
		 * Maps a category's type to its header icon.
		 */
		private int getResource(ToggleStartActivityItem.StartActivityItemType type) {
			int resource;
			switch (type) {
				case map:
					resource = R.drawable.custom_map;
					break;
				case energy:
					resource = R.drawable.custom_energy;
					break;
				case speed:
				// speed and any other type fall through to the speed icon.
				default:
					resource = R.drawable.custom_speed;
					break;
			}
			return resource;
		}

		private View inflateItem(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.custom_value_item, parent, false);
				itemHolder = new ViewHolder();
				itemHolder.text = (TextView) convertView.findViewById(R.id.customCategoryItem);
				// The row root itself is kept as the background target for the selection tint.
				itemHolder.bcg = convertView;
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ViewHolder) convertView.getTag();
			}

			Item it = (Item) getItem(position);
			itemHolder.text.setText(it.text);
			if (it.isSelected) {
				// The colour string is AARRGGBB, so the leading byte makes the tint translucent.
				itemHolder.bcg.setBackgroundColor(Color.parseColor("#40aec94e"));
			} else {
				// The background is reset explicitly because a recycled row may still carry the
				// tint from a previously selected item.
				itemHolder.bcg.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView text;
			public View bcg;
			public ImageView iv;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows are disabled, so the clicked row is always an Item and this cast holds.
		Item item = (Item) parent.getItemAtPosition(position);
		// Stores the chosen field for this activity type and slot; the dialog closes right after
		// without refreshing its own list.
		CustomValueMeta.updateCustomValue(getActivity().getContentResolver(), mType, mValue, item.field);
		this.dismiss();
		// The host is called directly with a null dialog, so its onDismiss must accept null.
		mListener.onDismiss(null);
	}
}
