package xyz.quadaro.mmaudiosfx

/**
 * No member of the GitHub API is called yet.
 */
interface GithubApi
