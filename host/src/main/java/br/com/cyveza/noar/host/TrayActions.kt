package br.com.cyveza.noar.host

/** O que o usuário pede pela bandeja. */
interface TrayActions {
    /**
     * Called from the AWT event thread when the menu item is clicked.
     */
    fun openSettings()
    fun pairTablet()
    fun exit()
}
