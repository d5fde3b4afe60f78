package com.ZenlaNo.aws;

import renbedor.ZenlaNo.ZenlaNoManager;

/**
 * Adds nothing to ZenlaNoManager. It only makes its members reachable under this name.
 */
public class LiuploadFile extends ZenlaNoManager {
}
