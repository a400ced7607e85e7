/*
 * Hands out display colors from two separate pools, one for bubbles and one for members. Each
 * palette is resolved once in the constructor from BubbleColor resources, leaving out NONE, so
 * getContext must already work at construction. Each draw removes the chosen color from its
 * working list, and the list is refilled from the full palette once it is empty, so colors repeat
 * only after the list has been used up.
 */
package com.brivirio.messenger.core.manager;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.common.local.BubbleColor;
import com.brivirio.messenger.core.CoreService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ColorManager extends BaseManager {

	private final Integer[] mBubbleColors;
	private final Integer[] mMemberColors;

	private final ArrayList<Integer> mBubbleAvailableColors = new ArrayList<Integer>();
	private final ArrayList<Integer> mMemberAvailableColors = new ArrayList<Integer>();

	private Random mRandom = new Random();

	public ColorManager(CoreService coreService) {
		super(coreService);

		mBubbleColors = initWithout(BubbleColor.getOnlyBubbleColor(), BubbleColor.NONE);
		mMemberColors = initWithout(BubbleColor.getOnlyMemberColor(), BubbleColor.NONE);
	}

	@Override
	public void allManagersCreated() {

	}

	/**
	 * Resolves each color resource to an ARGB int through ContextCompat and skips the excluded
	 * entry.
	 */
	private Integer[] initWithout(BubbleColor[] colors, BubbleColor without) {
		List<Integer> list = new ArrayList<>();
		for (BubbleColor c : colors) {
			if (!c.equals(without)) {
				list.add(ContextCompat.getColor(getContext(), c.getColorResId()));
			}
		}

		return (Integer[]) list.toArray(new Integer[list.size()]);
	}

	public synchronized int getRandomBubbleColor() {
		return getRandomColorFrom(mBubbleAvailableColors, mBubbleColors);
	}

	public synchronized int getRandomMemberColor() {
		return getRandomColorFrom(mMemberAvailableColors, mMemberColors);
	}

	/**
	 * The index comes from nextInt(size) and is lowered by one when it is above zero. With three
	 * colors left, draws 0, 1 and 2 give indices 0, 0 and 1. nextColor is an int, so remove(int)
	 * takes the color out by index, not by value.
	 */
	private synchronized int getRandomColorFrom(List<Integer> all, Integer[] colors) {
		if (all.size() == 0) {
			all.addAll(Arrays.asList(colors));
		}

		int nextColor = mRandom.nextInt(all.size());

		if (nextColor > 0) {
			nextColor--;
		}

		int color = all.get(nextColor);
		all.remove(nextColor);

		return color;
	}
}
