/*
 * One static field shared by every screen in the process; null means nothing is pending.
 */
package cn.sydatro.pc;

import cn.sydatro.domain.Course;

/**
 * Holds a course that should become the current course the next time the side menu
 * (CourseListFragment) loads its courses; the menu clears it once it has been applied.
 */
public class PendingCourseHolder {

	public static Course pendingCourse;
}
