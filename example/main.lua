-- Uses both plugins and prints each event that their listeners receive.
local chartboost = require "plugin.chartboost"
local inApp = require "plugin.inApp"

local function printEvent(event)
    local fields = {}
    for key, value in pairs(event) do
        fields[#fields + 1] = key .. "=" .. tostring(value)
    end
    table.sort(fields)
    print("event: " .. table.concat(fields, ", "))
end

chartboost.init("example-app-id", "example-app-signature", printEvent)
chartboost.cache("Default")
chartboost.show("Default")
chartboost.memoryPrint()

inApp.init(printEvent)
inApp.purchase("android.test.purchased", "inapp", "payload", "0")
