package fleet.java.common

/**
 * Whether changed classes are reloaded after a build: at once, after asking, or not at all.
 */
enum class RunHotswapSettings {
  Always,
  Ask,
  Never
}
