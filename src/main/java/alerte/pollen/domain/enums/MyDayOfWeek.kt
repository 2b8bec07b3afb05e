/*
 * Days Monday to Sunday, numbered 1 to 7 through value, with of mapping a number back.
 */
package alerte.pollen.domain.enums

enum class MyDayOfWeek {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY;

    @Throws(Exception::class)
    fun of(dayOfWeek: Int): MyDayOfWeek {
        if (dayOfWeek < 1 || dayOfWeek > 7) {
            throw Exception("Invalid value for MyDayOfWeek: $dayOfWeek")
        }
        // of(3) reads ENUMS[2], which is WEDNESDAY; of(0) or of(8) throws.
        return ENUMS[dayOfWeek - 1]
    }

    val value: Int
        get() = ordinal + 1
}
