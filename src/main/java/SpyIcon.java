/*
 * Canvas that draws one image at its top-left corner and reports the size given at construction as
 * both its preferred and its minimum size.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

final class SpyIcon extends Canvas implements ImageObserver
{
        private transient Image icon;
        private transient int w;
        private transient int h;

        SpyIcon (Image i, int width, int height)
        {
                super();

                // With a null image the canvas keeps size 0 by 0 and paints nothing.
                if (i == null) return;

                icon = i;
                w = width;
                h = height;
                this.resize (w, h);
        }

        public void paint (Graphics g)
        {
                if (icon != null) g.drawImage (icon, 0, 0, this);
        }

        public boolean imageUpdate (Image img, int infoflags, int x, int y, int width, int height)
        {
                // Once the image is fully loaded it repaints and returns false to stop further
                // notifications; until then it keeps asking for them.
                if ( (infoflags & ALLBITS) != 0)
                {
                        repaint();
                        return false;
                }

                return true;
        }

        public Dimension getPreferredSize() { return new Dimension (w, h); }

        public Dimension getMinimumSize() { return getPreferredSize(); }
}
