/* Stand-in for Pufferfish's Skills' expressions: + - * / ^, brackets, numbers and named variables. */
package net.puffish.skillsmod.api.calculation;

import java.util.Map;

/**
 * Evaluates by recursive descent over the text with spaces removed: sum calls product, product
 * calls power, and power calls atom. So 2+3*4 gives 14, and ^ groups to the right, making 2^3^2
 * give 512.
 */
public final class Expression {
    private final String text;
    private int at;
    private Map<String, Double> vars;

    private Expression(String text) {
        this.text = text.replace(" ", "");
    }

    /** The value of the expression with the given variables. */
    public static double eval(String text, Map<String, Double> vars) {
        Expression e = new Expression(text);
        e.vars = vars;
        double v = e.sum();
        if (e.at != e.text.length()) throw new IllegalArgumentException("Bad expression: " + text);
        return v;
    }

    private double atom() {
        if (eat('-')) return -atom();
        if (eat('(')) {
            double v = sum();
            eat(')');
            return v;
        }
        int start = this.at;
        while (this.at < this.text.length()
                && (Character.isLetterOrDigit(this.text.charAt(this.at)) || "._".indexOf(this.text.charAt(this.at)) >= 0)) {
            this.at++;
        }
        String token = this.text.substring(start, this.at);
        if (token.isEmpty()) throw new IllegalArgumentException("Bad expression: " + this.text);
        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') return Double.parseDouble(token);
        Double v = this.vars.get(token);
        if (v == null) throw new IllegalArgumentException("Unknown variable " + token);
        return v;
    }

    private boolean eat(char c) {
        if (this.at < this.text.length() && this.text.charAt(this.at) == c) {
            this.at++;
            return true;
        }
        return false;
    }

    private double power() {
        double v = atom();
        return eat('^') ? Math.pow(v, power()) : v;
    }

    private double product() {
        double v = power();
        while (true) {
            if (eat('*')) v *= power();
            else if (eat('/')) v /= power();
            else return v;
        }
    }

    private double sum() {
        double v = product();
        while (true) {
            if (eat('+')) v += product();
            else if (eat('-')) v -= product();
            else return v;
        }
    }
}
