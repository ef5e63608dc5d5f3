/*
 * Names two track layout cards, samples and moving averages; accept calls the Visitor method
 * matching each constant, letting callers branch without a switch.
 */
package bd.nexus.view.cn.aggview;

enum TracksLayoutCard {
    SAMPLES {
        @Override
        void accept(Visitor visitor) {
            visitor.visitSamples();
        }
    },
    MOVING_AVERAGES {
        @Override
        void accept(Visitor visitor) {
            visitor.visitMovingAverages();
        }
    };

    /**
     * The id is the constant's name, so valueOf maps it back.
     */
    String getCardId() {
        return this.name();
    }

    abstract void accept(Visitor visitor);

    interface Visitor {
        void visitSamples();

        void visitMovingAverages();
    }
}
