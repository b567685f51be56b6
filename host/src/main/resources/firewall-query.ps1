# Firewall query of NoAr Host (Windows only): one CSV line per fact, as FirewallRules.evaluate reads them.
#   N,<NetworkCategory>                                   each connected network
#   P,<Name>,<Enabled>,<DefaultInboundAction>             each firewall profile
#   R,<Enabled>,<Direction>,<Action>,<Profiles...>        each rule whose application filter is $env:NOAR_FW_EXE
$ErrorActionPreference = 'SilentlyContinue'
Get-NetConnectionProfile | ForEach-Object { "N,$($_.NetworkCategory)" }
Get-NetFirewallProfile | ForEach-Object { "P,$($_.Name),$($_.Enabled),$($_.DefaultInboundAction)" }
Get-NetFirewallApplicationFilter -Program $env:NOAR_FW_EXE | Get-NetFirewallRule | ForEach-Object {
    "R,$($_.Enabled),$($_.Direction),$($_.Action),$(($_.Profile.ToString()) -replace ',\s*', ',')"
}
