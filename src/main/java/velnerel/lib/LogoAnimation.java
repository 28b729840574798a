/*
 * Animated splash scene. Each draw clears the screen, writes the logo text and four bars that
 * swing up around a shared pivot, then draws a squashed upside-down copy below and darkens it with
 * a gradient. Timing comes from the uptime clock, so the animation follows real time however often
 * draw is called.
 */
package velnerel.lib;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.SystemClock;

import velnerel.game.td_r_google.BaseScene;

public final class LogoAnimation extends BaseScene {

	int[] barColors = new int[] { 0xedf0f9, 0x8df4e9, 0x04d2fc, 0x0463bc };
	float[] barScales = new float[] { 0.6f, 0.8f, 1.0f, 1.0f };
	float[] maxAngles = new float[] { 10.0f, 55.0f, 90.0f, 120.0f };
	float textSize;
	int frame = 0;
	long startTime = -1;

	public LogoAnimation() {
	}

	private void drawBar(GameCanvas canvas, int i, float startX,
			float separationLineY) {
		canvas.save();

		canvas.setFillColor(barColors[i] | 0x80000000);
		canvas.translate(startX, separationLineY);
		// Bar i turns counterclockwise by frame * (i + 1) degrees up to its cap; at frame 20, bar
		// 1 is at min(40, 55) = 40 degrees.
		canvas.rotate(-Math.min(frame * (i + 1), maxAngles[i]));
		// Each bar is a quarter of textSize thick, centred on the pivot line, and barScales[i]
		// times textSize long.
		canvas.drawRect(0.0f, ((-this.textSize) * 0.125f),
				(this.textSize * barScales[i]), (this.textSize * 0.125f),
				canvas.fillPaint);
		canvas.restore();
	}

	public final void resetTimer() {
		startTime = -1;
	}
	
	@Override
	public final void draw(GameCanvas canvas) {
		long now = SystemClock.uptimeMillis();
		// -1 marks the first draw since creation or resetTimer; each frame lasts 30 ms.
		if (startTime == -1)
			startTime = now;
		frame = (int) (now - startTime) / 30;

		canvas.fillScreen(0);
		float logoX = rectX + rectW * 0.3f;
		float separationLineY = rectY + rectH * 0.5f;
		// Sizes follow the scene width: with rectW 900, the font size is 100, textSize is 125, and
		// the bars start 90 left of the text.
		float fontSize = this.rectW / 9.0f;
		this.textSize = fontSize * 1.25f;
		float barStartX = logoX - (this.rectW * 0.1f);
		float innerY = separationLineY + (this.textSize * 0.35f);

		canvas.setFontSize(fontSize);
		canvas.setTextColorAndEffect(0xffffff, -1);
		canvas.textPaint.setFakeBoldText(true);
		// Anchor 36 contains bit 32, so the text's bottom sits at the given y, left-aligned at
		// logoX.
		canvas.drawAlignedText(
				"Lumenfield", logoX, innerY + (this.textSize * 0.15f),
				36);
		for (int i = 0; i < 4; i++)
			drawBar(canvas, i, barStartX, innerY);

		canvas.save();
		// Flips and halves vertically about y = innerY + 10, so the second pass becomes a
		// reflection below that line.
		canvas.scale(1.0f, -0.5f, 0.0f, innerY + 10.0f);
		canvas.drawAlignedText(
				"Lumenfield", logoX, innerY + (this.textSize * 0.15f),
				36);
		for (int i = 0; i < 4; i++)
			drawBar(canvas, i, barStartX, innerY);

		canvas.textPaint.setFakeBoldText(false);
		// Inside the flipped transform this rectangle covers the reflection, from half-transparent
		// black at the pivot to opaque black further away. The shader is cleared afterwards so
		// later fills are plain.
		LinearGradient fade = new LinearGradient(0f, innerY - this.textSize
				- 1.0f, 0f, (innerY + 10.0f), 0xff000000, 0x80000000,
				Shader.TileMode.CLAMP);
		canvas.fillPaint.setShader(fade);

		canvas.drawRect(0f, (innerY - this.textSize) - 1.0f, rectW, (innerY + 10.0f), canvas.fillPaint);
		canvas.fillPaint.setShader(null);
		canvas.restore();
		
		canvas.textPaint.setFakeBoldText(false);
	}

}
