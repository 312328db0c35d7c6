/*
 * Starts a new BaseExtras holding every entry of another's map.
 */
package app.extras

class ExtrasCopy(initialExtras: BaseExtras) : BaseExtras() {
    init {
        map.putAll(initialExtras.map)
    }
}
