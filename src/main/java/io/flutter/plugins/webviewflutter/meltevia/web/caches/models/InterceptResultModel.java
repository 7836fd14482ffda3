/*
 * An immutable result built through its Builder. Each builder setter stores one value and returns
 * the builder for chaining, and build copies all four values into a new model. Values never set
 * stay null or false. The key is stored but has no getter.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.models;

/**
 * 拦截结果
 */
public class InterceptResultModel {
    private final String absolutePath;
    private final String key;
    private final String type;
    private final boolean isHtml;

    /**
     * Values are copied, so changing the builder after build does not affect a model already
     * built.
     */
    private InterceptResultModel(Builder builder) {
        this.absolutePath = builder.absolutePath;
        this.key = builder.key;
        this.type = builder.type;
        this.isHtml = builder.isHtml;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public String getType() {
        return type;
    }

    public boolean isHtml() {
        return isHtml;
    }

    public static class Builder {
        private String absolutePath;
        private String key;
        private String type;
        private boolean isHtml;

        public Builder absolutePath(String absolutePath) {
            this.absolutePath = absolutePath;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder isHtml(boolean isHtml) {
            this.isHtml = isHtml;
            return this;
        }

        public InterceptResultModel build() {
            return new InterceptResultModel(this);
        }
    }
}
