/*
 * Backs an expandable list in which each group is a SliceValueGroup showing its name and a
 * currency total, and each child is a SliceValue row showing its amount, its label and its share
 * of the group total. The list calls getGroupView and getChildView for each visible row. Both
 * methods reuse recycled views through holder objects kept in the view's tag. The currency and
 * percent formatters are built once in the constructor from the activity and shared by every row.
 */
package com.bramerex.checkbook.android.statements;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bramerex.checkbook.android.R;
import com.bramerex.checkbook.android.utils.NumberUtil;

import java.text.NumberFormat;
import java.util.List;

class StatementsExpListAdapter extends BaseExpandableListAdapter
{
	private final LayoutInflater inflater;
	private final List<SliceValueGroup> groups;
	private Activity activity;
	private NumberFormat formatter;
	private NumberFormat formatterPercent;

	StatementsExpListAdapter(Activity activity, List<SliceValueGroup> groups)
	{
		inflater = activity.getLayoutInflater();
		this.groups = groups;
		this.activity = activity;
		this.formatter = NumberUtil.getCurrencyFormat(activity);
		this.formatterPercent = NumberUtil.getPercent(activity);
	}

	@Override
	public int getGroupCount()
	{
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return groups.get(groupPosition).getChildList().size();
	}

	@Override
	public SliceValueGroup getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	@Override
	public SliceValue getChild(int groupPosition, int childPosition)
	{
		return groups.get(groupPosition).getChildList().get(childPosition);
	}

	/**
	 * Ids are the positions themselves, so an id names a slot in the list rather than a particular
	 * group or child.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
	{
		ViewHolderGroup holder;
		// A group with no children hides its expand indicator. INVISIBLE still keeps the
		// indicator's space, so titles stay aligned with those of other groups.
		boolean empty = getChildrenCount(groupPosition) == 0;
		// A null view means nothing can be recycled, so the layout is inflated and its views are
		// cached in a holder. A recycled view reuses the holder already stored in its tag.
		if (view == null)
		{
			view = inflater.inflate(R.layout.statements_list_group, null);
			holder = new ViewHolderGroup();
			
			holder.checkedTextView = view.findViewById(R.id.checkedGroupTextView);
			holder.title = view.findViewById(R.id.groupTitleTextView);
			holder.value = view.findViewById(R.id.groupValueTextView);
			view.setTag(holder);
		} 
		else
		{
			holder = (ViewHolderGroup) view.getTag();
		}

		if (empty)
			holder.checkedTextView.setVisibility(View.INVISIBLE);
		else
			holder.checkedTextView.setVisibility(View.VISIBLE);
		
		
		SliceValueGroup group = getGroup(groupPosition);
		holder.checkedTextView.setChecked(isExpanded);
		// Only an expanded group with children gets the extra text. Html.fromHtml turns the
		// leading <br> into a line break, so the per-category note appears on a second line under
		// the name. API N and later need the overload that takes a flag.
		if (isExpanded && !empty)
		{
			String per = activity.getApplicationContext().getString(R.string.per_category);
			String perStyled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml("<br>" + per, Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml("<br>" + per).toString();
			holder.title.setText(String.format("%s %s", group.getName(), perStyled));
		}
		else
			holder.title.setText(group.getName());
		
		
		Context context = activity.getApplicationContext();
		// Only positions 0 and 1 set a text color. Any other group keeps the color from the
		// inflated layout, or the one last set on the recycled view.
		if (groupPosition == 0)
		{
			int accountBalanceColor = ContextCompat.getColor(context, R.color.colorDeposits);
			holder.value.setTextColor(accountBalanceColor);
		}
		else if (groupPosition == 1)
		{
			int accountBalanceColor = ContextCompat.getColor(context, R.color.colorPayments);
			holder.value.setTextColor(accountBalanceColor);
		}
		holder.value.setText(this.formatter.format(group.getValue()));
		
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent)
	{
		ViewHolderChild holder;
		if (view == null)
		{
			view = inflater.inflate(R.layout.statements_list_row, null);
			holder = new ViewHolderChild();
      holder.money = view.findViewById(R.id.moneyView);
    	holder.category = view.findViewById(R.id.categoryView);
    	holder.percent = view.findViewById(R.id.percentView);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolderChild) view.getTag();
		}

		float moneyValue = getChild(groupPosition, childPosition).getValue();
    holder.money.setText(this.formatter.format(moneyValue));

		float total = getGroup(groupPosition).getValue();
    // The share is the child's value over the group total; for example, 25 out of 200 gives 0.125,
    // which the percent formatter renders. A zero total makes this float division give Infinity or
    // NaN rather than throw.
    String percent = this.formatterPercent.format(moneyValue / total);
    holder.percent.setText(percent);
    
    String categoryText = getChild(groupPosition, childPosition).getLabel();
    holder.category.setText(categoryText);
		return view;
	}

	/**
	 * Caches a group row's views so they are found once per inflated view rather than on every
	 * bind.
	 */
	private static final class ViewHolderGroup
	{
		protected CheckedTextView checkedTextView;
		protected TextView title;
		protected TextView value;
	}
	
	private static final class ViewHolderChild
	{
		protected TextView money;
		protected TextView category;
		protected TextView percent;
	}
}
