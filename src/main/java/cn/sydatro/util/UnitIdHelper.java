/*
 * Picks the unitid text for paper requests in one stateless static method, which callers such as
 * QuestionActNew call on every request.
 */
package cn.sydatro.util;

import android.text.TextUtils;

import cn.sydatro.domain.Unit;

/**
 * The "unitid" that the paper requests send for a unit.
 */
public class UnitIdHelper {

	/**
	 * The text id of a pre-exam talk (learnType 18) or of a knowledge point, else the number;
	 * "0" (the whole course) when no unit has been chosen.
	 */
	public static String getUnitId(String learnType, Unit unit) {
		if (unit == null) {
			return "0";
		}
		// learnType "18" takes the text id even when it is empty. Otherwise a non-empty text id
		// wins over the number.
		if ("18".equals(learnType) || !TextUtils.isEmpty(unit.getUnitIdStr())) {
			return String.valueOf(unit.getUnitIdStr());
		}
		return String.valueOf(unit.getUnitid());
	}
}
