package app.settings

/** Formats one line of the settings feature list as a bullet point. */
class LineFormatter : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = "• $line"
}
