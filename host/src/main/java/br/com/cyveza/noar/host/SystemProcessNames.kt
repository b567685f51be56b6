package br.com.cyveza.noar.host

/** Lista os nomes (sem caminho) dos executáveis dos processos do sistema. */
internal fun systemProcessNames(): Sequence<String> =
    ProcessHandle.allProcesses()
        .map { p -> p.info().command().orElse(null)?.substringAfterLast('\\')?.substringAfterLast('/') }
        .toList()
        .asSequence()
        .filterNotNull()
