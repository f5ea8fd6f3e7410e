package com.bramerex.checkbook.android.statements;

import java.util.Comparator;

/**
 *
 * The class that implements a comparator to sort Slice values by their value in an ArrayList
 *
 */
class SliceComparator implements Comparator<SliceValue>
{	@Override
	public int compare(SliceValue o1, SliceValue o2)
	{
		// Arguments are swapped, so the largest slice values sort first.
		return Float.compare(o2.getValue(),o1.getValue());
	}
}
