// Stand-in for com.growthpush.model.Environment (Growth Push SDK): the environment the push client
// is initialised for (WebActivity).
package com.growthpush.model;

public enum Environment {
    development,
    production
}
