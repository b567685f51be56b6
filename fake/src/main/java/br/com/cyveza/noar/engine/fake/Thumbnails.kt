/*
 * Draws a JPEG thumbnail for each scene of the simulated engine. It picks a drawing from the
 * scene's FakeData.Look, falling back to PLAIN, and builds it from four private helpers: flat
 * rectangles, a head-and-shoulders figure, a close shot with a name bar, and centred captions.
 * Every size and position is a fraction of the requested width and height, so one layout serves
 * any thumbnail size. Caption text comes from FakeData.thumbText in the requested language, except
 * the fixed names in close shots and the PLAIN case, which shows the scene's own name.
 */
package br.com.cyveza.noar.engine.fake

import br.com.cyveza.noar.protocol.Scene
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Draws the simulated engine's scene thumbnails: a plain picture after the scene's [FakeData.Look]. */
object Thumbnails {

    /** A JPEG of [scene] at [width]×[height], captioned in [lang]. */
    fun render(scene: Scene, width: Int, height: Int, lang: DemoLang): ByteArray {
        // TYPE_INT_RGB has no alpha channel, which the JPEG writer used at the end needs.
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val t = FakeData.thumbText(lang)
        // An id with no entry in looks, such as a scene added later, gets PLAIN and so is drawn
        // with its own name.
        when (FakeData.looks[scene.ref.id] ?: FakeData.Look.PLAIN) {
            FakeData.Look.TITLE -> {
                g.fill(Color(0x1E2A4A), 0, 0, width, height)
                g.caption(t.show, width / 2, height / 2, height / 7, Color.WHITE)
                g.caption(t.episode, width / 2, height * 2 / 3, height / 14, Color(0xF5B942))
            }
            FakeData.Look.WIDE -> {
                g.fill(Color(0x3B4A5C), 0, 0, width, height)
                // The table covers the lower third. The figures are drawn after it, so they stand
                // in front of it.
                g.fill(Color(0x6B4E3D), 0, height * 2 / 3, width, height / 3) // table
                // Both figures stand on the bottom edge at the thirds. At 320×180, h is 60: the
                // body fills rows 120 to 180 and the 30-pixel head spans rows 90 to 120.
                g.person(width / 3, height, height / 3, Color(0xE0A080))
                g.person(width * 2 / 3, height, height / 3, Color(0xC08060))
                g.caption(t.show, width / 2, height / 8, height / 14, Color.WHITE)
            }
            // The names are fixed and only the role is localized, so both languages show the same
            // person.
            FakeData.Look.CLOSE_LEFT -> g.close(width, height, "Ana · ${t.anaRole}", Color(0xE0A080))
            FakeData.Look.CLOSE_RIGHT -> g.close(width, height, "Bruno · ${t.brunoRole}", Color(0xC08060))
            FakeData.Look.SCREEN -> {
                g.fill(Color(0x202020), 0, 0, width, height)
                // The camera box spans x from 0.75 to 0.95 of the width and y from 0.5 to 0.9 of
                // the height. The figure below is centred at 17/20 = 0.85 and stands on 9/10, so
                // it sits inside that box.
                g.fill(Color(0xF0F0F0), width / 16, height / 10, width * 5 / 8, height * 4 / 5) // window
                g.fill(Color(0x4A7BD0), width / 16, height / 10, width * 5 / 8, height / 14) // title bar
                g.fill(Color(0x3B4A5C), width * 3 / 4, height / 2, width / 5, height * 2 / 5) // camera
                g.person(width * 17 / 20, height * 9 / 10, height * 3 / 10, Color(0xE0A080))
            }
            FakeData.Look.BREAK -> {
                g.fill(Color(0x5A2D82), 0, 0, width, height)
                g.caption(t.backSoon, width / 2, height / 2, height / 7, Color.WHITE)
                g.caption(t.showBreak, width / 2, height * 2 / 3, height / 14, Color(0xD0C0F0))
            }
            FakeData.Look.END -> {
                g.fill(Color(0x101820), 0, 0, width, height)
                g.caption(t.thanks, width / 2, height / 2, height / 8, Color.WHITE)
                g.caption(t.schedule, width / 2, height * 2 / 3, height / 16, Color(0xA0B0C0))
            }
            FakeData.Look.PLAIN -> {
                g.fill(Color(0x303840), 0, 0, width, height)
                g.caption(scene.ref.name, width / 2, height / 2, height / 9, Color.WHITE)
            }
        }
        // Drawing is finished here, so the graphics context is released before encoding.
        g.dispose()
        // Encodes the image as JPEG into memory and returns the bytes.
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private fun Graphics2D.fill(c: Color, x: Int, y: Int, w: Int, h: Int) {
        color = c
        fillRect(x, y, w, h)
    }

    /** Head and shoulders [h] tall standing on the line [bottom], centred on [cx]. */
    private fun Graphics2D.person(cx: Int, bottom: Int, h: Int, skin: Color) {
        color = Color(0x2A2A2A)
        // The body is an h×h rounded square whose bottom edge lies on bottom.
        fillRoundRect(cx - h / 2, bottom - h, h, h, h / 2, h / 2)
        color = skin
        // The head is a circle of diameter h/2, centred on cx and resting on top of the body, so
        // the whole figure is 1.5h tall.
        fillOval(cx - h / 4, bottom - h - h / 2, h / 2, h / 2)
    }

    /** A close shot of one person with a name bar. */
    private fun Graphics2D.close(width: Int, height: Int, name: String, skin: Color) {
        fill(Color(0x3B4A5C), 0, 0, width, height)
        // The figure stands below the frame. At a height of 180, bottom is 225 and h is 108, so
        // the body starts at row 117, the head at row 63, and the lower 45 rows are cut off.
        person(width / 2, height + height / 4, height * 3 / 5, skin)
        fill(Color(0x1E2A4A), width / 12, height * 3 / 4, width * 2 / 3, height / 8)
        // The point (width*5/12, bar top + height/16) is the middle of the bar. At 320×180 the bar
        // spans x 26 to 239 and y 135 to 157, and the caption is centred at (133, 146).
        caption(name, width * 5 / 12, height * 3 / 4 + height / 16, height / 14, Color.WHITE)
    }

    /** [text] centred on ([cx], [cy]). */
    private fun Graphics2D.caption(text: String, cx: Int, cy: Int, size: Int, c: Color) {
        // A very small image makes size 0, for example a height under 7 with height/7. Forcing at
        // least 1 keeps the font valid.
        font = Font(Font.SANS_SERIF, Font.BOLD, size.coerceAtLeast(1))
        color = c
        val m = fontMetrics
        // Moving the baseline by half the ascent minus half the descent puts the middle of the
        // glyphs on cy, not the baseline.
        drawString(text, cx - m.stringWidth(text) / 2, cy + m.ascent / 2 - m.descent / 2)
    }
}
