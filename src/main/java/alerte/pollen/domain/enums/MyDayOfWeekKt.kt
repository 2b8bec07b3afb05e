/*
 * Converts day numbers between MyDayOfWeek values, where Monday is 1, and a scale whose 1 is
 * Sunday; also lists all seven values.
 */
package alerte.pollen.domain.enums

internal val ENUMS = MyDayOfWeek.values()

fun convertCalendarDayToDayOfWeek(calendarDay: Int): Int {
    // 2 gives 1 (MONDAY) and 1 gives 7 (SUNDAY); input outside 1..7 is not checked.
    return if (calendarDay == 1) 7 else calendarDay - 1
}

fun convertDayOfWeekToCalendarDay(myDayOfWeek: Int): Int {
    // This is the inverse of the function above: 7 gives 1.
    return if (myDayOfWeek != 7) {
        myDayOfWeek + 1
    } else 1
}

fun getAllDayOfWeekValues(): List<Int> {
    return buildList {
        add(MyDayOfWeek.MONDAY.value)
        add(MyDayOfWeek.TUESDAY.value)
        add(MyDayOfWeek.WEDNESDAY.value)
        add(MyDayOfWeek.THURSDAY.value)
        add(MyDayOfWeek.FRIDAY.value)
        add(MyDayOfWeek.SATURDAY.value)
        add(MyDayOfWeek.SUNDAY.value)
    }
}
