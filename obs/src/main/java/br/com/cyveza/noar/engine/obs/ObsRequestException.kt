package br.com.cyveza.noar.engine.obs

/** Erro de uma request. */
class ObsRequestException(val code: Int, message: String) : Exception(message)
