// Stand-in for the platform's test-run attributes (TeamCity service messages).
package fleet.plugins.teamcity.protocol

data class TeamCityAttributes(val attributes: Map<String, String>)
