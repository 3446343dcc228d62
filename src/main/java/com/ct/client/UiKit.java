/*
 * Builds Swing components already set to Theme fonts and colours, so screens get styled widgets
 * from one call each. Most factories go through styled, which sets only font and foreground
 * colour. Containers such as row, card, labeled and center wrap other components and are
 * transparent or surface-coloured. BrandIcon paints a fixed 44-pixel mark.
 */
package com.ct.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/** Builds the styled Swing components of the launcher window. */
public final class UiKit {

    /** How much a button stands out. */
    public enum Kind {
        PRIMARY,
        SECONDARY,
        GHOST
    }

    private static final int BUTTON_HEIGHT = 30;
    private static final int BRAND_ICON_SIZE = 44;

    private UiKit() {
    }

    public static JLabel label(String text) {
        return styled(new JLabel(text), Theme.ui(13), Theme.TEXT);
    }

    public static JLabel muted(String text) {
        return styled(new JLabel(text), Theme.ui(12), Theme.TEXT_MUTED);
    }

    public static JLabel caption(String text) {
        // Unlike the other label factories, a null text throws NullPointerException here, because
        // toUpperCase is called on it.
        return styled(new JLabel(text.toUpperCase()), Theme.mono(10), Theme.TEXT_MUTED);
    }

    public static JTextField field(int columns) {
        // Black text here and in spinner and comboBox fits the default light background these
        // widgets keep, since no background is set on them.
        return styled(new JTextField(columns), Theme.ui(13), Color.BLACK);
    }

    public static JSpinner spinner(SpinnerNumberModel model) {
        return styled(new JSpinner(model), Theme.ui(13), Color.BLACK);
    }

    public static JCheckBox checkBox(String text) {
        JCheckBox checkBox = styled(new JCheckBox(text), Theme.ui(13), Theme.TEXT);
        // Transparent so that the parent's surface colour shows behind the box and its text.
        checkBox.setOpaque(false);
        return checkBox;
    }

    public static JComboBox<String> comboBox() {
        return styled(new JComboBox<>(), Theme.ui(13), Color.BLACK);
    }

    public static JProgressBar progressBar() {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setForeground(Theme.ACCENT);
        progressBar.setBackground(Theme.SURFACE);
        return progressBar;
    }

    public static JTextArea consoleArea() {
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setLineWrap(true);
        area.setFont(Theme.mono(12));
        area.setForeground(Theme.TEXT);
        area.setBackground(Theme.BACKGROUND);
        area.setBorder(new EmptyBorder(8, 10, 8, 10));
        return area;
    }

    public static JScrollPane consoleScroll(JTextArea area) {
        JScrollPane scroll = new JScrollPane(area);
        scroll.setBorder(BorderFactory.createLineBorder(Theme.BORDER));
        return scroll;
    }

    public static JButton button(String text, Kind kind) {
        return button(text, kind, BUTTON_HEIGHT);
    }

    public static JButton button(String text, Kind kind, int height) {
        JButton button = new JButton(text);
        // PRIMARY gets bold dark text on an accent fill with an accent outline. SECONDARY and
        // GHOST share plain light text and the border colour, and GHOST differs only in leaving
        // its fill unpainted, so the parent shows through.
        button.setFont(kind == Kind.PRIMARY ? Theme.uiBold(13) : Theme.ui(13));
        button.setForeground(kind == Kind.PRIMARY ? Theme.BACKGROUND : Theme.TEXT);
        button.setBackground(kind == Kind.PRIMARY ? Theme.ACCENT : Theme.SURFACE);
        button.setContentAreaFilled(kind != Kind.GHOST);
        button.setOpaque(kind != Kind.GHOST);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(kind == Kind.PRIMARY ? Theme.ACCENT : Theme.BORDER),
                new EmptyBorder(0, 14, 0, 14)));
        // Reads the width Swing computed after the font and border above are set and forces only
        // the height. For example, button("Play", PRIMARY) is the text width plus 30 (14 padding
        // and 1 outline per side) wide and 30 high. Because the preferred size is now fixed, a
        // later setText does not resize the button.
        button.setPreferredSize(new Dimension(button.getPreferredSize().width, height));
        return button;
    }

    public static JPanel row(int gap) {
        // FlowLayout also puts the horizontal gap before the first item and after the last one, so
        // gap pads the row's edges as well as the space between items.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, gap, 0));
        row.setOpaque(false);
        return row;
    }

    public static JPanel card(String title) {
        JPanel card = new JPanel(new BorderLayout(0, 12));
        card.setBackground(Theme.SURFACE);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.BORDER),
                new EmptyBorder(14, 16, 16, 16)));
        // The caption takes NORTH; callers add content to CENTER, and the layout leaves 12 pixels
        // between them.
        card.add(caption(title), BorderLayout.NORTH);
        return card;
    }

    public static JPanel labeled(String caption, JComponent component) {
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setOpaque(false);
        panel.add(caption(caption), BorderLayout.NORTH);
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }

    public static JLabel pill(String text) {
        JLabel pill = styled(new JLabel(text), Theme.mono(10), Theme.ACCENT);
        pill.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.ACCENT),
                new EmptyBorder(1, 6, 1, 6)));
        return pill;
    }

    public static JPanel center(JComponent component) {
        // GridBagLayout with default constraints keeps the single child at its preferred size,
        // centred both ways.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.add(component);
        return panel;
    }

    private static <T extends JComponent> T styled(T component, Font font, Color foreground) {
        component.setFont(font);
        component.setForeground(foreground);
        return component;
    }

    /** The brand mark: the launcher icon, or a plain square while no icon could be read. */
    public static final class BrandIcon implements Icon {
        private final Image image;

        public BrandIcon(Image image) {
            this.image = image;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            if (image != null) {
                // Stretches the image to 44 by 44 whatever its aspect ratio. The null observer
                // means that an image still loading is not repainted when its pixels arrive.
                graphics.drawImage(image, x, y, BRAND_ICON_SIZE, BRAND_ICON_SIZE, null);
            } else {
                graphics.setColor(Theme.ACCENT);
                graphics.fillRect(x, y, BRAND_ICON_SIZE, BRAND_ICON_SIZE);
            }
        }

        @Override
        public int getIconWidth() {
            // The size stays 44 even for a null image, so the layout reserves the same space
            // either way.
            return BRAND_ICON_SIZE;
        }

        @Override
        public int getIconHeight() {
            return BRAND_ICON_SIZE;
        }
    }
}
