package br.com.cyveza.noar.engine.streamlabs

/** Erro JSON-RPC (resposta com `error`). `code` é o código numérico do erro. */
class SlRequestException(val code: Int, message: String) : Exception(message)
