package br.com.cyveza.noar.host

/**
 * Lógica pura pra decidir se o firewall do Windows está bloqueando a entrada do programa do host. Entre as regras que
 * valem para um perfil, Block vence Allow; sem regra que decida, o perfil decide pela sua ação de entrada padrão.
 *
 * O script escreve uma linha CSV por fato:
 *   N,<NetworkCategory>
 *   P,<Name>,<Enabled>,<DefaultInboundAction>
 *   R,<Enabled>,<Direction>,<Action>,<Profiles em CSV do Get-NetFirewallRule; Any=todos>
 */
object FirewallRules {
    const val RULE_NAME = "NoAr Host"

    fun addRuleCommand(exe: String): String =
        "netsh advfirewall firewall add rule name=\"$RULE_NAME\" dir=in action=allow program=\"$exe\" enable=yes profile=any"

    /** Script PowerShell lido do resource, em UTF-8. */
    val queryScript: String by lazy {
        Firewall::class.java.getResourceAsStream("/firewall-query.ps1")!!.use {
            it.readBytes().toString(Charsets.UTF_8)
        }
    }

    fun evaluate(output: String): FirewallState {
        class Profile(val enabled: Boolean, val defaultAllow: Boolean)

        class Rule(val allow: Boolean, val profiles: Set<String>)

        val profiles = LinkedHashMap<String, Profile>()
        val active = LinkedHashSet<String>()
        val rules = ArrayList<Rule>()
        for (raw in output.lines()) {
            /**
             * Blank lines yield [""] and match no branch; short lines are skipped by the size
             * checks.
             */
            val f = raw.trim().split(',').map { it.trim() }
            when (f.firstOrNull() ?: continue) {
                "N" -> if (f.size >= 2) active += if (f[1] == "DomainAuthenticated") "Domain" else f[1]
                "P" -> if (f.size >= 4) profiles[f[1]] = Profile(f[2].equals("True", true), f[3].equals("Allow", true))
                "R" -> if (f.size >= 5 && f[1].equals("True", true) && f[2].equals("Inbound", true) &&
                    (f[3].equals("Allow", true) || f[3].equals("Block", true))
                ) rules += Rule(f[3].equals("Allow", true), f.drop(4).filter(String::isNotEmpty).toSet().let { scope ->
                    if (scope.isEmpty() || scope.contains("Any")) ALL else scope
                })
            }
        }
        // With no P lines, the script output is treated as unusable rather than as a blocked host.
        if (profiles.isEmpty()) return FirewallState.UNKNOWN
        fun open(name: String): Boolean {
            // A profile named by the network but missing from the P lines counts as open; evaluate
            // drops such names before calling this.
            val p = profiles[name] ?: return true
            // A disabled profile is open. An enabled one is open only when no Block rule covers it
            // and either its default allows inbound or an Allow rule covers it.
            return !p.enabled || (rules.none { !it.allow && name in it.profiles } && (p.defaultAllow || rules.any { it.allow && name in it.profiles }))
        }

        // Com perfis ativos conhecidos, todos eles precisam estar abertos; sem, basta algum perfil aberto.
        val inUse = active.filter(profiles::containsKey)
        // With one active Public network, only Public decides. With no N lines, any single open
        // profile gives OK.
        return if (if (inUse.isEmpty()) profiles.keys.any(::open) else inUse.all(::open)) FirewallState.OK else FirewallState.BLOCKED
    }

    private val ALL = setOf("Domain", "Private", "Public")
}
