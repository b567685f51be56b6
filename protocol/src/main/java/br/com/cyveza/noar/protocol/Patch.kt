package br.com.cyveza.noar.protocol

/**
 * Aplica um patch ao estado, devolvendo uma cópia atualizada.
 * Canais ou itens sem correspondência ficam inalterados.
 */
fun StudioState.apply(patch: StatePatch): StudioState = when (patch) {
    is StatePatch.Scenes -> copy(scenes = patch.scenes)
    is StatePatch.Program -> copy(program = patch.scene)
    is StatePatch.Preview -> copy(preview = patch.scene)
    is StatePatch.StudioMode -> copy(
        studioMode = patch.enabled,
        // Saindo do modo estúdio o preview deixa de existir.
        preview = if (patch.enabled) preview else null,
    )
    is StatePatch.Transition -> copy(transition = patch.info)
    is StatePatch.Transitioning -> copy(transitioning = patch.active)
    is StatePatch.AudioList -> copy(audio = patch.channels)
    is StatePatch.Audio -> copy(
        audio = audio.map { if (it.ref.matches(patch.channel.ref)) patch.channel else it },
    )
    is StatePatch.ItemVisible -> copy(
        scenes = scenes.map { scene ->
            if (!scene.ref.matches(patch.scene)) {
                // Non-matching scenes are returned as the same instance, so only the targeted
                // scene is copied.
                scene
            } else {
                // Every scene whose ref matches gets the update. An itemId that is absent leaves
                // the item list's values unchanged, though a new list is still built.
                scene.copy(items = scene.items.map { item ->
                    if (item.itemId == patch.itemId) item.copy(visible = patch.visible) else item
                })
            }
        },
    )
    is StatePatch.Stream -> copy(stream = patch.output)
    is StatePatch.Record -> copy(record = patch.output)
}

/** Aplica os patches em ordem. */
fun StudioState.apply(patches: List<StatePatch>): StudioState =
    patches.fold(this) { acc, patch -> acc.apply(patch) }
