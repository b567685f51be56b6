package br.com.cyveza.noar.host

/** Um item do menu: o rótulo traduzido, se separador vem antes, e o que fazer ao clique. */
class TrayMenuItem(val label: String, val separatorBefore: Boolean = false, val action: () -> Unit)
