plugin.type = "backend"; plugin.name = "wget"; plugin.apiVersion = 1;

// GNU wget; each run logs into its own file and prints nothing itself
var backend = {
    getDefaultOptions: function() {
        return ["--no-verbose"];
    },

    getDefaultBinary: function(os) {
        if (/^windows/i.test(os))
            return "C:\\Program Files (x86)\\GnuWin32\\bin\\wget.exe";
        if (/^mac/i.test(os))
            return "/usr/local/bin/wget";
        return "/usr/bin/wget";
    },

    getBinPropertyName: function() {
        return "wget.path";
    },

    getExtraParameters: function(url, logFile) {
        return ["--append-output=" + logFile, url];
    }
};
