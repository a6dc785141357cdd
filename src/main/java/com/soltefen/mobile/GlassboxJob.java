package com.soltefen.mobile;

/**
 * The work service under its second name, for apps that declare it (e.g. in a process of its own); started
 * through {@link com.soltefen.mobile.service.ServiceLauncher}, in the foreground when needed.
 */
public class GlassboxJob extends SoltefenService {
}
