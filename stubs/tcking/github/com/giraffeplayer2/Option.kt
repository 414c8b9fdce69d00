// Stand-in for giraffeplayer2's Option: one player option (category, name, value).
package tcking.github.com.giraffeplayer2

class Option private constructor(val category: Int, val name: String, val value: Any) {
    companion object {
        fun create(category: Int, name: String, value: Any) = Option(category, name, value)
    }
}
