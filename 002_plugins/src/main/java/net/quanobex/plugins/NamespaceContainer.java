package net.quanobex.plugins;

class NamespaceContainer {


    /**
     * The field layout mirrors the script path $net_quanobex.runtime.sandbox that the preamble
     * reads.
     */
    public static class $Net_Quanobex {

        public final Runtime runtime;

        $Net_Quanobex(PluginEnvironment pluginEnvironment, Sandbox sandbox) {
            runtime = new  Runtime(pluginEnvironment, sandbox);
        }
    }

    public static class Runtime {

        /**
         * Sandbox related properties
         */
        public final Sandbox sandbox;

        /**
         * PluginEnvironment related properties
         */
        public final PluginEnvironment pluginEnvironment;

        /**
         * This can be used to store state internally,
         * e.g. states that shouldn't be accessible to the script
         */
        public Object internal = null;

        /**
         * Private, so only code inside NamespaceContainer can create a Runtime.
         */
        private Runtime(PluginEnvironment pluginEnvironment, Sandbox sandbox) {
            this.sandbox = sandbox;
            this.pluginEnvironment = pluginEnvironment;
        }
    }
}
