/*
 * Describes a third-party URL rule: a URL matcher and a type, plus request and response entries
 * that each name an id, attribute names and a path. RuleEntry precomputes byte forms of the
 * attributes and path segments alongside the strings.
 */
package com.soltefen.mobile.masking;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

public class UrlRule {

    public final String urlMatcher;
    public final String type;
    public final Collection<RuleEntry> requests;
    public final Collection<RuleEntry> responses;

    public UrlRule(String urlMatcher, String type, Collection<RuleEntry> requestRules, Collection<RuleEntry> responseRules) {
        this.urlMatcher = urlMatcher;
        this.type = type;
        this.requests = requestRules;
        this.responses = responseRules;
    }

    public Collection<RuleEntry> getRequests() {
        return requests;
    }

    public Collection<RuleEntry> getResponses() {
        return responses;
    }

    public String getType() {
        return type;
    }

    public String getUrlMatcher() {
        return urlMatcher;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "type=%s, urlMatcher=%s, requests=%s, responses=%s", type, urlMatcher, requests, responses);
    }

    public static class RuleEntry {
        public final String id;
        public final Set<String> attributes;
        public final Set<byte[]> attributeBytes;
        public final Stack<String> path;
        public final Stack<byte[]> pathBytes;

        /**
         * attributes must be non-null, while a null path gives empty stacks. Path elements are
         * pushed in iteration order, so for ["data","user"] the top of the stack is "user". The
         * byte forms come from getBytes(), which uses the platform default charset.
         */
        public RuleEntry(String id, Collection<String> attributes, Collection<String> path) {
            this.id = id;
            this.attributes = new HashSet<>(attributes);
            // byte[] uses identity equality, so this set keeps one array per attribute and cannot
            // be searched by content with contains.
            this.attributeBytes = new HashSet<>(attributes.size());
            for(String attr: attributes){
                attributeBytes.add(attr.getBytes());
            }
            this.path = new Stack<>();
            this.pathBytes = new Stack<>();
            if(null != path) {
                for (String p : path) {
                    pathBytes.add(p.getBytes());
                }
                this.path.addAll(path);
            }
        }

        public Set<String> getAttributes() {
            return attributes;
        }

        public Set<byte[]> getAttributeBytes() {
            return attributeBytes;
        }

        public Stack<byte[]> getPathBytes() {
            return pathBytes;
        }

        public String getId() {
            return id;
        }

        public Stack<String> getPath() {
            return path;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "id=%s, attributes=%s, path=%s", id, attributes, path);
        }
    }
}
