/*
 * Starts the host: it parses arguments, installs logging under the data directory, ensures that
 * only one instance runs, then builds the broadcast engine, studio store, pairing and HTTP server
 * and keeps them running. main turns startup outcomes into exit codes: 2 for bad arguments, 0 when
 * another instance already runs, and 1 when the host stops on an error. runHost starts the store
 * before the server, publishes the port only once the server listens, and then announces it over
 * mDNS. OBS and Streamlabs connection settings are handed to the engines as functions that merge
 * command-line options with local config and the saved password file.
 */
package br.com.cyveza.noar.host

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.engine.fake.FakeEngine
import br.com.cyveza.noar.engine.obs.ObsEngine
import br.com.cyveza.noar.engine.obs.ObsLocalConfig
import br.com.cyveza.noar.engine.obs.ObsSettings
import br.com.cyveza.noar.engine.streamlabs.StreamlabsEngine
import br.com.cyveza.noar.engine.streamlabs.StreamlabsSettings
import br.com.cyveza.noar.protocol.EngineKind
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

/**
 * File name inside the data directory, read by loadObsPassword and written by saveObsPassword.
 */
private const val obsCredentials = "engine-obs-credenciais.json"

fun main(args: Array<String>) {
    // Argument errors are reported on stderr and end the process with code 2, before any logging
    // exists.
    val parsed = try {
        HostArgs.parse(args)
    } catch (e: IllegalArgumentException) {
        System.err.println(e.message)
        exitProcess(2)
    }

    val dataDir = parsed.dataDir ?: defaultDataDir()
    // Logging is installed first so that everything after it can log; logFile may be null, and
    // then the runtime gets no log directory.
    val logFile = LogSetup.install(dataDir.resolve("logs"))
    val log = LoggerFactory.getLogger("NoAr")
    Thread.setDefaultUncaughtExceptionHandler { thread, e ->
        log.error("Exceção não tratada em ${thread.name}", e)
    }

    // Null means another process holds the data directory, so this one opens that host's page and
    // exits with 0; 4460 is used when the other instance has not published its port.
    val instance = SingleInstance.tryAcquire(dataDir)
    if (instance == null) {
        val port = SingleInstance.runningPort(dataDir) ?: 4460
        log.info("NoAr Host já está em execução (porta $port); abrindo a página e encerrando esta instância")
        if (!parsed.noTray) Tray.openBrowser("http://127.0.0.1:$port/")
        exitProcess(0)
    }

    try {
        // runHost only returns by throwing, since it ends in awaitCancellation; any error is
        // logged and exits with 1.
        runBlocking { runHost(parsed, dataDir, logFile, instance) }
    } catch (e: Throwable) {
        log.error("O host parou por erro", e)
        exitProcess(1)
    }
}

private suspend fun runHost(args: HostArgs, dataDir: Path, logFile: Path?, instance: SingleInstance) {
    val log = LoggerFactory.getLogger("NoAr")
    val opts = args.opts
    val storage = Storage(dataDir)
    val saved = storage.loadSettings()

    val detector = SystemEngineDetector()
    // An explicit --engine option overrides the saved preference, and selection.fake chooses the
    // simulated engine of that kind.
    val selection = EngineChooser.resolve(args.engine, saved.preferredEngine, detector)
    val kind: EngineKind = selection.kind

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Motor simulado, Streamlabs ou, por padrão, OBS.
    val engine: BroadcastEngine = when {
        selection.fake -> FakeEngine(kind)
        kind == EngineKind.STREAMLABS -> StreamlabsEngine({ streamlabsSettings(opts) })
        else -> ObsEngine(
            settings = { obsSettings(opts, dataDir) },
            onPasswordAccepted = { saveObsPassword(dataDir, it) }
        )
    }

    // Alinha o registro de inicialização com a preferência salva.
    val autostart = Autostart.forSystem()
    // Only switches autostart on, when the saved preference asks for it and it is not yet
    // registered; it is never switched off here.
    if (autostart.available && saved.startWithComputer && !autostart.isEnabled()) {
        val registrado = autostart.set(true)
        log.info("Iniciar com o computador: " + (if (registrado) "registrado" else "falhou ao registrar"))
    }

    val firewall = Firewall.forSystem()

    val store = StudioStore(engine, storage, scope)
    val pairing = Pairing()
    val runtime = HostRuntime(
        dataDir = dataDir,
        logDir = logFile?.parent,
        engineForced = selection.forced,
        startedKind = kind,
        startedPreference = saved.preferredEngine,
        detector = detector,
        autostart = autostart,
        firewall = firewall,
    )
    // The server receives the FakeEngine only when the simulated engine is in use, and null
    // otherwise.
    val server = HostServer(store, pairing, storage, engine as? FakeEngine, scope, runtime)

    store.start()

    // A bind failure is logged with the port and then rethrown, so main exits with code 1.
    val http = try {
        server.start()
    } catch (e: Throwable) {
        log.error("Não foi possível abrir a porta ${server.settings.port} (outro programa a usa?)", e)
        throw e
    }
    // Published only after the server listens, so a later instance's runningPort finds a live
    // port.
    instance.publishPort(server.settings.port)

    firewall.start(scope)
    val s = server.settings
    // A null result means no announcement, and the tablet has to use the manual address.
    val mdns = announce(s, store)

    val origem = if (selection.forced) "por --engine" else "preferência ${saved.preferredEngine}"
    log.info(
        "NoAr Host ${HOST_VERSION} em ${s.hostName}, porta ${s.port}, motor " +
            (if (engine is FakeEngine) "simulado " else "") + "${kind.name} ($origem)",
    )
    log.info("Página do host: http://127.0.0.1:${s.port}/")
    log.info("Endereços para o tablet: ${HostServer.lanAddresses().joinToString()}")
    log.info(
        "Dados em $dataDir; iniciar com o computador: " +
            if (autostart.available) (if (autostart.isEnabled()) "ligado" else "desligado") else "indisponível (fora de pacote)",
    )

    scope.launch {
        pairing.code.collect { code ->
            if (code != null) log.info("Código de pareamento: ${code.value} (vale 2 minutos)")
        }
    }

    // Also runs on the exitProcess calls from the tray menu, closing mDNS and releasing the
    // instance lock.
    Runtime.getRuntime().addShutdownHook(
        Thread {
            mdns?.close()
            instance.close()
        },
    )

    if (!args.noTray) {
        // Declared as var so the quit callback, which runs later, can reach the tray that install
        // returns.
        var tray: Tray? = null
        tray = Tray.install(store, pairing, s.port, scope, {
            log.info("Encerrando pelo menu da bandeja")
            tray?.remove()
            // Errors while stopping HTTP are ignored, so that exitProcess is always reached.
            runCatching { http.stop(300, 1000) }
            exitProcess(0)
        })
        if (tray == null) log.info("Rodando sem bandeja")
    }

    // Suspends forever and keeps the host alive until the process exits.
    awaitCancellation()
}

/** Anuncia o host via mDNS; sem anúncio, o tablet usa o endereço manual. */
private fun announce(s: HostSettings, store: StudioStore): JmDNS? = runCatching {
    // Usa o primeiro endereço da LAN, ou o endereço local se não houver.
    val bindAddr = HostServer.lanAddresses().firstOrNull()
        ?.let { InetAddress.getByName(it) }
        ?: InetAddress.getLocalHost()
    // Any failure in creation or registration makes announce return null with a warning.
    val jmdns = JmDNS.create(bindAddr, s.hostName)
    val info = ServiceInfo.create(
        "_noar._tcp.local.", s.hostName, s.port, 0, 0, announceTxt(s, store.info.value.kind),
    )
    jmdns.registerService(info)
    // Atualiza o TXT do registro quando o motor muda.
    CoroutineScope(Dispatchers.IO).launch {
        // This runs in its own IO scope, not the host scope, and rewrites the TXT record only when
        // the engine kind actually changes.
        store.info.map { it.kind }.distinctUntilChanged().collect { k ->
            info.setText(announceTxt(s, k))
        }
    }
    jmdns
}.onFailure {
    LoggerFactory.getLogger("mDNS").warn("Anúncio na rede indisponível; use o endereço manual", it)
}.getOrNull()

/**
 * Configuração do OBS: a configuração local do OBS, com as opções `--obs-url` e
 * `--obs-password` por cima; sem senha, usa a guardada em [dataDir].
 */
private fun obsSettings(opts: Map<String, String>, dataDir: Path): ObsSettings {
    val local = ObsLocalConfig.read() ?: ObsSettings()
    val url = opts["obs-url"]?.let { raw ->
        runCatching { URI(if (raw.contains("://")) raw else "ws://$raw") }.getOrNull()
    }
    // A URI without a port reports -1, which the filter drops. The password comes from the option
    // first, then the local OBS config, then the saved file.
    return local.copy(
        host = url?.host ?: local.host,
        port = url?.port?.takeIf { it > 0 } ?: local.port,
        password = opts["obs-password"] ?: local.password ?: loadObsPassword(dataDir),
    )
}

/** Conexão da Streamlabs: host/porta e token opcional pelas opções. */
private fun streamlabsSettings(opts: Map<String, String>): StreamlabsSettings {
    val url = opts["sl-url"]?.let { raw ->
        runCatching { URI(if (raw.contains("://")) raw else "tcp://$raw") }.getOrNull()
    }
    val d = StreamlabsSettings()
    return d.copy(
        host = url?.host ?: d.host,
        port = url?.port?.takeIf { it > 0 } ?: d.port,
        token = opts["sl-token"],
    )
}

/** Lê a senha do WebSocket do OBS guardada em [dataDir], se houver. */
private fun loadObsPassword(dataDir: Path): String? = runCatching {
    val file = dataDir.resolve(obsCredentials)
    // A missing file gives null, and read or JSON errors also end as null through runCatching.
    if (!Files.exists(file)) return@runCatching null
    val json = Json.parseToJsonElement(Files.readString(file)).jsonObject
    json["password"]?.jsonPrimitive?.content
}.getOrNull()

/** Guarda a senha do WebSocket digitada no assistente, legível só pelo dono quando o sistema permite. */
private fun saveObsPassword(dataDir: Path, password: String) {
    runCatching {
        val file = dataDir.resolve(obsCredentials)
        // Overwrites any earlier saved password.
        Files.writeString(file, buildJsonObject { put("password", JsonPrimitive(password)) }.toString())
        // Restricted to the owner after writing; on file systems without POSIX permissions this
        // step fails silently and the file stays.
        runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
    }.onFailure {
        // Only the exception class is logged, not its message.
        LoggerFactory.getLogger("NoAr").warn("Não foi possível guardar a senha do OBS: ${it.javaClass.simpleName}")
    }
}

/**
 * TXT record of the mDNS service; the engine kind is lowercased, so STREAMLABS is announced as
 * "streamlabs".
 */
private fun announceTxt(s: HostSettings, kind: EngineKind): Map<String, String> = mapOf(
    "id" to s.hostId,
    "name" to s.hostName,
    "engine" to kind.name.lowercase(),
    // Versão do protocolo.
    "proto" to "1",
)
