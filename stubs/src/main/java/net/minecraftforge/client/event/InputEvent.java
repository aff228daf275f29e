/* Stand-in for Forge's InputEvent: keys and mouse buttons pressed on the client. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    /** A key pressed, held or let go. */
    public static class Key extends InputEvent {
        private final int action;
        private final int key;
        private final int modifiers;
        private final int scanCode;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getAction() { return action; }

        public int getKey() { return key; }

        public int getModifiers() { return modifiers; }

        public int getScanCode() { return scanCode; }
    }

    /** A mouse button. */
    public static class MouseButton extends InputEvent {
        private final int action;
        private final int button;
        private final int modifiers;

        protected MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getAction() { return action; }

        public int getButton() { return button; }

        public int getModifiers() { return modifiers; }

        /** Before the game handles the button; cancel it and the game does not. */
        @Cancelable
        public static class Pre extends MouseButton {
            public Pre(int button, int action, int modifiers) { super(button, action, modifiers); }
        }
    }
}
