/*
 * Six phases in declared order, from Pick to Finished.
 */
package com.altavel.sift

enum class VPhase { Pick, Watch, Identify, Scan, Review, Finished }
