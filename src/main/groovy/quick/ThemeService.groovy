package quick

/** Gives the application's theme name. */
class ThemeService {
    String theme = 'default'
}
