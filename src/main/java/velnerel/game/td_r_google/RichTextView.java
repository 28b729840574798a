/*
 * Renders a scrollable section of markup text read from a ResourceManager, with '&'-delimited tags
 * for colours, layout, images and clickable links. layoutFrom fixes textStart, counts or wraps the
 * lines for the scroll bar, and creates one hidden AnimatedButton per link tag, numbered through
 * frameCounter in text order. draw re-reads the section from textStart on every frame, interprets
 * the tags, and moves and enables those buttons where their links land. setFormattedText fills '%'
 * placeholders into the section text before laying it out. draw, onPress and onDrag all
 * synchronize on scrollBar.lock, and all three check the button with frameCounter 999 from
 * addEndMarker separately from the link buttons.
 */
package velnerel.game.td_r_google;

import java.util.Calendar;

import velnerel.lib.GameCanvas;
import velnerel.lib.GameImage;
import velnerel.lib.GameView;
import velnerel.lib.Geometry;
import velnerel.lib.ResourceManager;

public final class RichTextView
  extends ChildContainer
{
  /**
   * Sixteen colours, indexed by the 0 to 15 arguments of the 'B' and 'F' tags.
   */
  static final int[] COLORS = { 0, 127, 32512, 8323072, 16744448, 32639, 8323199, 4144959, 10526880, 255, 2800224, 16711680, 16776960, 41203, 16711935, 16777215 };
  public boolean enabled2 = true;
  boolean ready = true;
  int lineCount;
  public boolean showHint = false;
  public int selectedIndex = 0;
  public boolean[] linkPressed = new boolean[20];
  int textStart;
  int[] linkIndices = new int[20];
  int anchorCount;
  int lineHeight = 13;
  int startLine;
  int underlineFlag;
  boolean initialized = false;
  ScrollPanel scrollBar = new ScrollPanel(false);
  public int pressedLink = 0;
  int lastOffset = 0;
  long lastClickTime = 0L;
  boolean autoSize;
  int visibleLines;
  ResourceManager textSource;
  
  /**
   * Reads an optional '-' and then decimal digits from pos. It stops at the first other character,
   * or at the end of the text, where the caught exception ends the loop; no digits yield 0. For
   * example, "-12&" gives -12, while "5-3" gives 5, because '-' is only accepted while the value
   * is still 0.
   */
  private static int parseSignedInt(String text, int pos)
  {
    int value = 0;
    int sign = 1;
    for (;;)
    {
      int next = pos + 1;
      try
      {
        int ch = text.charAt(pos);
        if ((value == 0) && (ch == '-'))
        {
          sign = -1;
          pos = next;
          continue;
        }
        if ((ch >= '0') && (ch <= '9'))
        {
          value = value * 10 + (ch - '0');
          pos = next;
          continue;
        }
      }
      catch (IndexOutOfBoundsException e) {}
      return sign * value;
    }
  }
  
  /**
   * start selects the section. seek is false when the caller has already selected it and set
   * position to its start, as setFormattedText does.
   */
  private void layoutFrom(int start, boolean seek)
  {
    this.startLine = start;
    if (seek) {
      this.textSource.selectBranch(start);
    }
    this.textStart = this.textSource.position;
    this.lineCount = this.textSource.countNewlines(this.textSource.position);
    if (this.autoSize)
    {
      // The first pass, at full width and with visibleLines, only finds how many lines the text
      // needs; the count from the second pass becomes lineCount.
      int lines = this.textSource.wrapText(this.rectW, this.lineHeight, this.visibleLines, false);
      // leave room for the scroll bar when the text does not fit
      this.lineCount = this.textSource.wrapText(this.rectW - (this.visibleLines < lines ? 10 : 0), this.lineHeight, 0, true);
    }
    // Rewinds the reader to the section start, so that the scan below and later draws start there.
    this.textSource.position = this.textStart;
    this.scrollBar.reset(this.rectX, this.rectY, this.rectW, this.rectH, getContentHeight(), false);
    this.anchorCount = 0;
    this.pressedLink = 0;
    int end = this.textSource.length;
    // lastLink counts from -1, so after the scan it is the index of the last link, and lastLink +
    // 1 buttons are created.
    int lastLink = -1;
    // count the link tags up to the end of the section
    scan:
    for (int pos = this.textStart; pos < end; pos++)
    {
      switch (this.textSource.text.charAt(pos))
      {
      case '&':
        {
          char tag = this.textSource.text.charAt(pos + 1);
          if ((tag == 'm') || (tag == 'M') || (tag == 'a') || (tag == 'A') || (tag == 'P')) {
            lastLink++;
          }
          // Jumps to the '&' that closes the tag, so the characters of its argument are not
          // scanned; with no closing '&', the scan ends.
          pos = this.textSource.text.indexOf("&", pos + 1);
          if (pos < 0) {
            break scan;
          }
          break;
        }
      case '<':
        break scan;
      default:
        break;
      }
    }
    // The buttons are numbered from 0 upward in frameCounter, matching the order in which draw
    // meets the links. They stay disabled until draw places them.
    for (int index = 0; index <= lastLink; index++)
    {
      AnimatedButton button = new AnimatedButton(this.rectX, this.rectY, 0, 0, 255, 0);
      button.frameCounter = index;
      button.enabled = false;
      addChild(button);
    }
    this.initialized = true;
  }
  
  /**
   * Parses the hex digits from pos up to the next '&'. When there is no '&', substring gets -1 as
   * its end, and the caught exception leaves 0. For example, "1a&" gives 26.
   */
  private static int parseHexField(String text, int pos)
  {
    int end = text.indexOf('&', pos);
    int value = 0;
    try
    {
      value = Integer.parseInt(text.substring(pos, end), 16);
    }
    catch (IndexOutOfBoundsException e) {}
    return value;
  }
  
  /**
   * Sums the width of the plain text that follows the tag at pos, up to a newline, a '&t' tag or
   * the end of the text; the 'C', 'c' and 'e' tags use it to center or right-align.
   */
  private static float measureWidth(String text, int pos)
  {
    GameCanvas canvas = GameView.canvas;
    int length = text.length();
    float width = 0.0F;
    // measuring starts inside the tag that asked for it
    boolean inTag = true;
    for (; pos < length; pos++)
    {
      char ch = text.charAt(pos);
      if (ch == '&')
      {
        inTag = !inTag;
        if (inTag) {
          switch (text.charAt(pos + 1))
          {
          case '&': 
          case ',': 
          case '.': 
            width += canvas.measureChar(ch);
            break;
          // '&s' adds its pixel argument and '&|' adds the 2 px that draw advances for its bar, so
          // the measured width stays in step with what draw lays out.
          case 's': 
            width += parseSignedInt(text, pos + 2);
            break;
          case 't': 
            return width;
          case '|': 
            width += 2.0F;
            break;
          default: 
            break;
          }
        }
      }
      else if (!inTag)
      {
        if (ch == '\n') {
          return width;
        }
        width += canvas.measureChar(ch);
      }
    }
    return width;
  }
  
  /**
   * Creates a view without text; textSource stays unset until setFormattedText supplies one.
   */
  public RichTextView(int x, int y, int width, int height)
  {
    // initLayout must run before setBounds, because setBounds divides the height by lineHeight.
    initLayout();
    this.autoSize = true;
    setBounds(x, y, width, height);
    this.visibleLines = (height / this.lineHeight);
  }
  
  public RichTextView(ResourceManager source, int start, int x, int y, int width, int height)
  {
    initLayout();
    this.autoSize = true;
    setBounds(x, y, width, height);
    this.textSource = source;
    layoutFrom(start, true);
  }
  
  private void initLayout()
  {
    // The line height is at least 20 px; otherwise it is 3 px more than the canvas line height.
    this.lineHeight = Math.max(20, GameView.lineHeight + 3);
    this.anchorCount = 0;
  }
  
  /**
   * frameCounter 999 is the id that draw, onPress and onDrag look up. The button stays disabled
   * until draw first positions it.
   */
  public final void addEndMarker()
  {
    AnimatedButton button = new AnimatedButton(0, 0, 1, 1, 255, 0);
    button.frameCounter = 999;
    button.enabled = false;
    addChild(button);
  }
  
  @Override
  public final void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    // For example, a height of 200 with a lineHeight of 20 shows 10 lines.
    this.visibleLines = (height / this.lineHeight);
  }
  
  /**
   * Expands the template read from the selected section, writes the result back over the same
   * range, and then lays it out. Placeholders are "%%", "%E" followed by two particle forms, "%T"
   * for the time, and "%d" or "%s" followed by an index into numbers or strings, each closed by a
   * '%'. For example, "%d0%" with numbers {42} becomes "42".
   */
  public final void setFormattedText(ResourceManager source, int start, long[] numbers, String[] strings)
  {
    this.textSource = source;
    this.textSource.selectBranch(start);
    int segmentStart = source.position;
    this.textStart = segmentStart;
    String template = source.readText();
    int segmentEnd = this.textSource.position;
    int length = template.length();
    String result = "";
    for (int pos = 0; pos < length; pos++)
    {
      char ch = template.charAt(pos);
      // A '%' in the last position has nothing after it and is copied as is.
      if (ch == '%' && pos + 1 < length)
      {
        switch (template.charAt(pos + 1))
        {
        case '%': 
          result = result + '%';
          break;
        case 'E': 
          {
            // Hangul particle: first form after a final consonant, second form otherwise
            if ((result.charAt(result.length() - 1) - 44032) % 28 > 0)
            {
              result = result + template.charAt(pos + 2);
              break;
            }
            char alternative = template.charAt(pos + 3);
            // When the second form is '%', that '%' closes the placeholder, and nothing is added
            // in the otherwise case.
            if (alternative != '%') {
              result = result + alternative;
            }
            break;
          }
        case 'T': 
          {
            Calendar calendar = Calendar.getInstance();
            calendar.get(Calendar.AM_PM);
            result = result + "\ufffd\ufffd\ufffd\ufffd ";
            // The 12-hour HOUR and the MINUTE are each zero-padded to two digits, for example 7:05
            // becomes "07:05".
            int hour = calendar.get(Calendar.HOUR);
            result = result + (hour < 10 ? "0" : "") + hour + ":";
            int minute = calendar.get(Calendar.MINUTE);
            result = result + (minute < 10 ? "0" : "") + minute;
            break;
          }
        case 'd': 
          {
            int index = parseSignedInt(template, pos + 2);
            // A null array or an index past its end adds nothing.
            if ((numbers != null) && (numbers.length > index)) {
              result = result + numbers[index];
            }
            break;
          }
        case 's': 
          {
            int index = parseSignedInt(template, pos + 2);
            if ((strings != null) && (strings.length > index) && (strings[index] != null)) {
              result = result + strings[index];
            }
            break;
          }
        // An unknown letter emits the '%' and continues without skipping ahead, so the letter
        // itself is copied on the next pass.
        default: 
          result = result + '%';
          continue;
        }
        // skip to the '%' that closes the placeholder
        pos = template.indexOf('%', pos + 1);
        // With no closing '%', this break leaves the loop, and the rest of the template is
        // dropped. For "%%", indexOf finds the second '%' itself, and pos++ then moves past it.
        if (pos < 0) {
          break;
        }
      }
      else
      {
        result = result + ch;
      }
    }
    // The expanded text replaces the section's old range, and position is set back to its start
    // before layoutFrom; that is why seek is false.
    this.textSource.replaceRange(result, segmentStart, segmentEnd);
    this.textSource.position = segmentStart;
    layoutFrom(start, false);
  }
  
  @Override
  public final void draw(GameCanvas canvas)
  {
    // onPress and onDrag hold the same lock, so scroll input and drawing do not interleave.
    synchronized (this.scrollBar.lock)
    {
      this.scrollBar.update();
      int lineY = this.rectY - this.scrollBar.offset;
      canvas.saveClip();
      // The current text colour and effect are saved, so that out-of-range 'B' and 'F' tags and
      // the end of draw can restore them.
      int textColor = canvas.getTextColor();
      int textEffect = canvas.getTextEffect();
      // A non-negative effect also serves as a background fill over the whole rect.
      if (textEffect >= 0)
      {
        canvas.setFillColor(textEffect);
        canvas.fillRect(this.rectX, this.rectY, this.rectW, this.rectH);
      }
      int width = this.rectW;
      canvas.setClipRect(this.rectX, this.rectY, width, this.rectH);
      this.textSource.position = this.textStart;
      int linkIndex = 0;
      int indent = 0;
      int indentHeight = 0;
      int halfLine = this.lineHeight / 2;
      // Lines are read from textStart on every frame until one would start below the rect or the
      // section runs out.
      while (lineY < this.rectY + this.rectH)
      {
        int tagPos = 0;
        String line = this.textSource.readLine();
        if (line == null) {
          break;
        }
        // A 'V' or 'v' height keeps the indent for the following lines. Each line takes lineHeight
        // off, and the indent resets once the remainder is at most one line. With 60 px and 20 px
        // lines, the next two lines keep the indent and the third resets it.
        if (indentHeight <= this.lineHeight)
        {
          indentHeight = 0;
          indent = 0;
        }
        else
        {
          indentHeight -= this.lineHeight;
        }
        this.underlineFlag = 0;
        int linkType = 0;
        float x = 0.0F;
        int segmentStart = 0;
        // '&' opens a markup tag; the text between tags is drawn as is
        for (;;)
        {
          tagPos = line.indexOf('&', tagPos);
          if (tagPos == -1)
          {
            // When no tag is found, a segmentStart of 0 means the line had no tags, so it is drawn
            // whole.
            if (segmentStart == 0) {
              canvas.drawAlignedText(line, this.rectX + x + indent, lineY + halfLine, 6);
            } else {
              canvas.drawAlignedText(line.substring(segmentStart), x + this.rectX + indent, lineY + halfLine, 6);
            }
            if (this.underlineFlag > 0) {
              canvas.setTextColor(0);
            }
            lineY = this.lineHeight + lineY;
            break;
          }
          // Text before a tag is drawn, and x advanced, only when the line is not wholly above the
          // visible area.
          if ((tagPos > 0) && (segmentStart < tagPos) && (lineY > this.rectY - this.lineHeight)) {
            x += canvas.drawAlignedText(line.substring(segmentStart, tagPos), this.rectX + x + indent, lineY + halfLine, 6);
          }
          boolean isLink = false;
          switch (line.charAt(tagPos + 1))
          {
          case '&': 
            x += canvas.drawAlignedText("&", this.rectX + x + indent, lineY + halfLine, 6);
            break;
          case ',': 
            x += canvas.drawAlignedText("<", this.rectX + x + indent, lineY + halfLine, 6);
            break;
          case '-': 
            canvas.drawBevel(this.rectX + (int)x + indent, this.lineHeight / 2 + lineY, width - ((int)x + indent), 0);
            break;
          case '.': 
            x += canvas.drawAlignedText(">", this.rectX + x + indent, lineY + halfLine, 6);
            break;
          case 'A': 
            linkType = 3;
            isLink = true;
            break;
          case 'B': 
            {
              int value = parseSignedInt(line, tagPos + 2);
              // A value above 15 restores the saved effect, negative values pass through
              // unchanged, and 0 to 15 index COLORS.
              if (value > 15)
              {
                canvas.setTextEffect(textEffect);
                break;
              }
              if (value < 0)
              {
                canvas.setTextEffect(value);
                break;
              }
              canvas.setTextEffect(COLORS[value]);
              break;
            }
          case 'C': 
            // Centers the following text across the full width: a width of 300 and text 100 px
            // wide give x = 100.
            x = (width - measureWidth(line, tagPos + 2)) / 2.0F;
            break;
          case 'F': 
            {
              int value = parseSignedInt(line, tagPos + 2);
              if (value > 15 || value < 0)
              {
                canvas.setTextColor(textColor);
                break;
              }
              canvas.setTextColor(COLORS[value]);
              break;
            }
          case 'G': 
            {
              int value = parseSignedInt(line, tagPos + 2);
              // The argument packs a group and an index: 1203 loads group 12, image 3. The image
              // is skipped when it lies wholly above the view.
              GameImage image = painter.loadImage(value / 100, value % 100);
              if (lineY > this.rectY - image.getHeight()) {
                canvas.drawImageAligned(image, this.rectX + (int)x + indent, lineY, 20);
              }
              break;
            }
          case 'H': 
            {
              int value = parseSignedInt(line, tagPos + 2);
              if (value <= 0)
              {
                canvas.drawGradientBar(this.rectX + (int)x + indent, lineY, width - (int)x - indent);
                break;
              }
              canvas.drawGradientBar(this.rectX + (int)x + indent, lineY, value);
              break;
            }
          case 'L': 
            {
              int value = parseSignedInt(line, tagPos + 2);
              canvas.setFillColor(canvas.getTextEffect());
              int left = this.rectX + (int)x + indent;
              if (value <= 0) {
                value = width;
              }
              canvas.fillRect(left, lineY, value, this.lineHeight);
              break;
            }
          case 'M': 
            linkType++;
            isLink = true;
            break;
          case 'Q': 
            {
              // below 10: number of lines over the remaining width; otherwise tens = width, units = lines
              int rows = Math.max(1, parseSignedInt(line, tagPos + 2));
              if (rows < 10)
              {
                canvas.drawDropShadowBox(this.rectX + (int)x + indent, lineY, width - (int)x - indent - 4, rows * this.lineHeight - 1);
                break;
              }
              canvas.drawDropShadowBox(this.rectX + (int)x + indent, lineY, rows / 10, rows % 10 * this.lineHeight - 1);
              break;
            }
          case 'V': 
            indentHeight = parseSignedInt(line, tagPos + 2);
            // With no indent yet, a 4 px bevel marks the block; otherwise a box as wide as the
            // current indent is drawn, and the indent grows by 4.
            if (indent == 0)
            {
              canvas.drawBevel(this.rectX + (int)x, lineY, 4, indentHeight);
              break;
            }
            canvas.drawDropShadowBox(this.rectX + (int)x, lineY, indent, indentHeight);
            indent += 4;
            break;
          case '_': 
            {
              int value = parseSignedInt(line, tagPos + 2);
              canvas.setFillColor(canvas.getTextColor());
              int left = this.rectX + (int)x + indent;
              int bottom = this.lineHeight + lineY;
              if (value <= 0) {
                value = width;
              }
              canvas.strokeLine(left, bottom, value + left, this.lineHeight + lineY);
              break;
            }
          case 'a': 
            linkType += 2;
            isLink = true;
            break;
          case 'b': 
            canvas.setTextEffect(parseHexField(line, tagPos + 2));
            break;
          case 'c': 
            {
              // Centers the following text within a span of n CJK character widths from the
              // current x; 0 means the rest of the line.
              int span = parseSignedInt(line, tagPos + 2) * canvas.cjkCharWidth;
              if (span == 0) {
                span = width - (int)x;
              }
              x += (span - measureWidth(line, tagPos + 2)) / 2.0F;
              break;
            }
          case 'e': 
            // Right-aligns the following text, leaving a margin given by the same numeric
            // argument: a width of 300, text 100 px wide and a margin of 10 put x at 190.
            x = width - (measureWidth(line, tagPos + 2) + parseSignedInt(line, tagPos + 2));
            break;
          case 'f': 
            canvas.setTextColor(parseHexField(line, tagPos + 2));
            break;
          case 'g': 
            {
              int value = parseSignedInt(line, tagPos + 2);
              GameImage image = painter.loadImage(10, value % 100);
              if (lineY > this.rectY - image.getHeight()) {
                canvas.drawImageAligned(image, this.rectX + (int)x + indent, lineY, 20);
              }
              break;
            }
          case 'h': 
            indent = parseSignedInt(line, tagPos + 2);
            x = 0.0F;
            break;
          case 'l': 
            canvas.drawHorizontalGradient(this.rectX + 20, this.lineHeight / 2 + lineY, this.rectW - 40);
            break;
          case 'm': 
            linkType = 0;
            isLink = true;
            break;
          case 'o': 
            {
              // Uses the same size encoding as 'Q': 253 gives a box 25 px wide and 3 lines high.
              int rows = Math.max(1, parseSignedInt(line, tagPos + 2));
              canvas.setFillColor(canvas.getTextEffect());
              if (rows < 10)
              {
                canvas.drawBox(this.rectX + (int)x + indent, lineY, width - indent - (int)x, rows * this.lineHeight - 1);
                break;
              }
              canvas.drawBox(this.rectX + (int)x + indent, lineY, rows / 10, rows % 10 * this.lineHeight - 1);
              break;
            }
          case 's': 
            {
              int value = parseSignedInt(line, tagPos + 2);
              // 0 jumps to the right edge; any other value moves x by that many pixels.
              if (value == 0)
              {
                x = width - 1;
                break;
              }
              x += value;
              break;
            }
          case 't': 
            // Tabs to a column measured in CJK character widths, counted from the left edge rather
            // than from x.
            x = parseSignedInt(line, tagPos + 2) * canvas.cjkCharWidth;
            break;
          case 'v': 
            indentHeight = parseSignedInt(line, tagPos + 2);
            break;
          case '|': 
            canvas.setFillColor(canvas.getTextColor());
            canvas.strokeLine(this.rectX + (int)x + indent, lineY, this.rectX + (int)x + indent, this.lineHeight + lineY - 1);
            x += 2.0F;
            break;
          default: 
            break;
          }
          // A non-link tag ends at its closing '&', and the text after it becomes the next
          // segment.
          if (!isLink)
          {
            int close = line.indexOf('&', tagPos + 1);
            if (close != -1) {
              tagPos = close;
            }
            tagPos++;
            segmentStart = tagPos;
            continue;
          }
          // link tag: "&<type><id>&<label>&", placed on the next prepared button
          AnimatedButton button = (AnimatedButton)findChildById(linkIndex);
          // The n-th link drawn takes the button with frameCounter n, so the count made in
          // layoutFrom must match. The number after the tag letter becomes the button's layer.
          int linkId = parseSignedInt(line, tagPos + 2);
          button.layer = linkId;
          tagPos++;
          int labelStart = line.indexOf('&', tagPos) + 1;
          tagPos = line.indexOf('&', labelStart);
          if (tagPos < 0) {
            tagPos = line.length();
          }
          button.label = line.substring(labelStart, tagPos);
          // The button sits 4 px left of the text and a quarter line above it; its size depends on
          // the link type below.
          int buttonY = lineY - (int)(this.lineHeight * 0.25F);
          button.rectX = ((int)x + indent - 4 + this.rectX);
          button.rectY = buttonY;
          button.enabled = true;
          button.outlineColor = 255;
          // A paused button is drawn at half alpha; alpha goes back to 255 after either branch.
          if (button.paused) {
            canvas.setAlpha(128);
          }
          // Only 'A' sets linkType 3 and is drawn as an icon sized from its image. 'm', 'M' and
          // 'a' draw a framed label 1.5 lines high, whose width is that of the label text up to
          // the first '&', '<' or newline, plus 16 px.
          if (linkType != 3)
          {
            String label = button.label;
            int labelEnd;
            for (labelEnd = 0; labelEnd < label.length(); labelEnd++)
            {
              char ch = label.charAt(labelEnd);
              if ((ch == '&') || (ch == '<') || (ch == '\n')) {
                break;
              }
            }
            button.rectW = ((int)(GameView.canvas.measureText(label.substring(0, labelEnd)) + 16.0F));
            button.rectH = ((int)(this.lineHeight * 1.5F));
            GameImage frame = painter.loadImage(3, 16);
            frame.resize(button.rectW + 20, button.rectH + 10);
            frame.drawAligned(canvas, button.rectX - 10, button.rectY - 5, 20);
            canvas.setTextColorAndEffect(16777215, -1);
            canvas.drawAlignedText(button.label, button.rectX + button.rectW / 2, button.rectY + button.rectH / 2, 3);
          }
          else
          {
            GameImage icon = painter.loadImage(18, linkId + 23);
            button.rectW = ((int)icon.getWidth());
            button.rectH = ((int)icon.getHeight());
            canvas.drawImage(icon, button.rectX, button.rectY);
          }
          canvas.setAlpha(255);
          // x advances by the button's width, and linkType is cleared for the next link on the
          // line.
          x += button.rectW;
          linkIndex++;
          segmentStart = tagPos;
          linkType = 0;
        }
      }
      canvas.restoreClip();
      canvas.setTextColorAndEffect(textColor, textEffect);
      AnimatedButton closeButton = (AnimatedButton)findChildById(999);
      if (closeButton != null)
      {
        if (closeButton.paused) {
          canvas.setAlpha(128);
        }
        GameImage icon = painter.loadImage(8, 1);
        // The end marker is placed once, on the first draw, near the top right of the area around
        // the screen centre; later frames reuse that position.
        if (!closeButton.enabled)
        {
          closeButton.setBounds(GameView.centerX + CipherUtil.screenWidth / 2 - (int)icon.getWidth() + 10, GameView.centerY - CipherUtil.screenHeight / 2 - (int)icon.getHeight() + 15, (int)icon.getWidth(), (int)icon.getHeight());
          closeButton.enabled = true;
        }
        canvas.drawImage(icon, closeButton.rectX, closeButton.rectY);
        canvas.setAlpha(255);
      }
      this.scrollBar.draw(canvas);
      if ((this.showHint) && (this.scrollBar.active))
      {
        // blinking scroll hints above and below the text
        canvas.setAlpha((int)(Math.abs(Geometry.headingCos(System.currentTimeMillis() % 2000L * 180L / 2000L)) * 255.0));
        // The top hint shows only when the view is scrolled down, and the bottom hint only while
        // more content lies below.
        if (this.scrollBar.offset > 0) {
          painter.drawUI(canvas, this.rectX + this.rectW / 2, this.rectY);
        }
        if (this.scrollBar.offset < this.scrollBar.maxOffset) {
          painter.drawImageAnchored(canvas, 3, 17, this.rectW / 2 + this.rectX, this.rectH + this.rectY, 33);
        }
        canvas.setAlpha(255);
      }
      return;
    }
  }
  
  @Override
  public final void drawAt(GameCanvas canvas, int x, int y)
  {
    // Ignores the offset it is given and draws at the view's own rect.
    draw(canvas);
  }
  
  @Override
  public final boolean onPress(int x, int y)
  {
    synchronized (this.scrollBar.lock)
    {
      // The scroll bar sees every press first; after that, the end marker is tried before the link
      // buttons.
      this.scrollBar.onPress(x, y);
      this.activeIndex = -1;
      AnimatedButton closeButton = (AnimatedButton)findChildById(999);
      if ((closeButton == null) || (!closeButton.enabled) || (!closeButton.onPress(x, y)))
      {
        // Unlike in ChildContainer, children are tried from index 0. The first child that takes
        // the press becomes activeIndex, and lastClickTime is stamped.
        for (int i = 0; i < this.children.size(); i++) {
          if ((contains(x, y)) && (this.children.get(i).onPress(x, y)))
          {
            this.lastClickTime = System.currentTimeMillis();
            this.activeIndex = i;
            break;
          }
        }
        return false;
      }
    }
    return false;
  }
  
  public final int getContentHeight()
  {
    // For example, 12 lines of 20 px give 240.
    return this.lineCount * this.lineHeight;
  }
  
  @Override
  public final boolean onRelease(int x, int y)
  {
    this.scrollBar.onRelease(x, y);
    return false;
  }
  
  public final void updateHeight()
  {
    // Grows the view to fit every line plus 8 px: 5 lines of 20 px give 108, and visibleLines
    // becomes 5.
    this.rectH = (this.lineCount * this.lineHeight + 8);
    this.visibleLines = (this.rectH / this.lineHeight);
    this.scrollBar.reset(this.rectX, this.rectY, this.rectW, this.rectH, getContentHeight(), false);
  }
  
  @Override
  public final boolean onDrag(int x, int y)
  {
    synchronized (this.scrollBar.lock)
    {
      // A drag completes a link press: the end marker reports a pressedLink of -1; otherwise, the
      // first child that accepts the drag sets pressedLink to its frameCounter.
      this.scrollBar.onDrag(x, y);
      AnimatedButton closeButton = (AnimatedButton)findChildById(999);
      if ((closeButton == null) || (!closeButton.enabled) || (!closeButton.onDrag(x, y)))
      {
        for (int i = 0; i < this.children.size(); i++)
        {
          // Every child must be an AnimatedButton, as the cast assumes.
          AnimatedButton child = (AnimatedButton)this.children.get(i);
          // A link only fires while scrollBar.isPastThreshold(y) is false.
          if ((child.onDrag(x, y)) && (!this.scrollBar.isPastThreshold(y)))
          {
            if (this.handler != null) {
              this.handler.fire();
            }
            this.pressedLink = child.frameCounter;
            break;
          }
        }
        this.activeIndex = -1;
        return false;
      }
      this.pressedLink = -1;
      if (this.handler != null) {
        this.handler.fire();
      }
    }
    return false;
  }
}
