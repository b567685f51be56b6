package br.com.cyveza.noar.host

/** Diagnóstico do firewall do Windows pro programa do host. Nunca BLOCKED fora do Windows: lá não há o que vigiar. */
enum class FirewallState {
    /** A entrada do programa está liberada nos perfis considerados. */
    OK,

    /** Entrada negada ou fechada por padrão nos perfis considerados: clientes barrados. Oferecemos o comando netsh
     *  de correção. */
    BLOCKED,

    /** Ainda não inspecionado, sem como inspecionar, ou a inspeção falhou. Não alarmamos com base em achismo. */
    UNKNOWN,
}
