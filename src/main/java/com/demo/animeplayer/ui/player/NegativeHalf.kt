package com.demo.animeplayer.ui.player

// Offset of minus half the given size, e.g. for sliding content in from above.
internal val NegativeHalf: (Int) -> Int = { fullHeight -> -fullHeight / 2 }
