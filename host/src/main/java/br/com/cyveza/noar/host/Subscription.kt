package br.com.cyveza.noar.host

/** O que uma sessão de tablet assina: medidores e miniaturas (quadros por segundo; 0 = nenhuma). */
data class Subscription(val meters: Boolean = false, val thumbnailsFps: Int = 0)
